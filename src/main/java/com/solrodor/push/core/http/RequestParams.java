/*
 * Collects request parameters and turns them into an OkHttp body. Single values live in params,
 * while files and multiValues are read when the body is built. With no files the result is a
 * URL-encoded form of params plus each entry of multiValues; otherwise it is a multipart form of
 * params plus one part per file, with a content type guessed from the file name. The same params
 * map also feeds UrlUtils when the object is used as a query.
 */
package com.solrodor.push.core.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestParams {

    private HashMap<String, String> params = new HashMap<>();
    private HashMap<String, File> files = new HashMap<>();
    private HashMap<String, List<String>> multiValues = new HashMap<>();

    /**
     * The name is URL-encoded before the lookup; a name the map does not know, or an encoding
     * failure, yields application/octet-stream.
     */
    private String guessContentType(String filename) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = null;
        try {
            contentType = fileNameMap.getContentTypeFor(URLEncoder.encode(filename, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    private void addFormFields(FormBody.Builder builder) {
        // HashMap iteration leaves the field order in the body unspecified.
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        for (String key : multiValues.keySet()) {
            List<String> values = multiValues.get(key);
            // Each value of a multi-value key becomes its own field with the same name, so
            // tags=[a, b] adds tags=a and tags=b.
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    builder.add(key, values.get(i));
                }
            }
        }
    }

    private void addFormFields(MultipartBody.Builder builder) {
        for (String key : params.keySet()) {
            // Each value becomes a part with a null media type, carrying only a
            // Content-Disposition header that names the field.
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                RequestBody.create(null, params.get(key)));
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller show up in later bodies and
     * URLs.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public void put(String key, String value) {
        // A null value is dropped instead of stored, and a repeated key replaces the earlier
        // value.
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    /**
     * Never returns null: an empty object gives an empty form body.
     */
    public RequestBody toRequestBody() {
        // check if we have at least one file part
        if (files.size() == 0) { // post with form fields only
            // build form fields
            FormBody.Builder builder = new FormBody.Builder();
            addFormFields(builder);
            // build request body
            return builder.build();
        }
        // post with files
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // build form fields
        addFormFields(builder);
        // build file parts.
        for (String key : files.keySet()) {
            File file = files.get(key);
            // Entries whose file is null are skipped.
            if (file != null) {
                // guess content type of the file
                String filename = file.getName();
                String contentType = guessContentType(filename);
                builder.addFormDataPart(key, filename,
                    RequestBody.create(MediaType.parse(contentType), file));
            }
        }
        // build request body
        return builder.build();
    }

}
