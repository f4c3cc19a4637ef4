package com.solrodor.knight.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object FilePathUtils {

    /**
     * API 19 and up can resolve document URIs. Older devices query the _data column directly.
     */
    fun getPath(context: Context, uri: Uri): String? = if (Build.VERSION.SDK_INT >= 19) {
        //4.4及以上系统使用这个方法处理图片
        getDocumentPath(context, uri)
    } else {
        queryDataColumn(context, uri)
    }

    /**
     * 包含文件存储目录返回路径
     *
     * @param context 上下文对象
     * @param uri     当前相册照片的Uri
     * @return 解析后的Uri对应的String
     */
    @SuppressLint("NewApi")
    private fun getDocumentPath(context: Context, uri: Uri): String? {
        var filePath: String? = null
        // Only document URIs from the external storage, downloads and media providers resolve.
        // Other authorities give null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的 uri,则通过document id处理
            try {
                // Any exception while parsing the id or querying leaves filePath null.
                val docId = DocumentsContract.getDocumentId(uri)
                if (isExternalStorageDocument(uri)) {
                    // The id has the form "volume:relative path". Only "primary" maps to the
                    // external storage root, e.g. "primary:DCIM/a.jpg" becomes the root plus
                    // "/DCIM/a.jpg". Other volumes give null.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (split.size > 1) {
                        val type = split[0]
                        if ("primary".equals(type, ignoreCase = true)) {
                            return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                        }
                    }
                } else if (isDownloadsDocument(uri)) {
                    // The downloads document id must parse as a long, or toLong throws and the
                    // result is null.
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), docId.toLong())
                    filePath = getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (split.size > 1) {
                        val id = split[1]
                        val type = split[0]

                        // An unknown media type falls back to the images table.
                        val contentUri = when (type) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        // The id is bound through the ? placeholder rather than joined into the
                        // selection.
                        filePath = getDataColumn(context, contentUri, "_id=?", arrayOf(id))
                    }
                }
            } catch (e: Exception) {

            }

        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // content 类型的 uri,通过查询获取路径
            filePath = getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // 如果 uri.scheme 是 file,说明 uri 路径直接就是这个图片的路径
            filePath = uri.path
        }
        // Null when the scheme is neither content nor file.
        return filePath
    }

    /**
     * 一般系统相册返回路径
     *
     * @param context 上下文对象
     * @param uri     当前相册照片的Uri
     * @return 解析后的Uri对应的String
     */
    private fun queryDataColumn(context: Context, uri: Uri): String? {
        return getDataColumn(context, uri, null, null)
    }

    /**
     * 获取数据库表中的 _data 列，返回 Uri 对应的文件路径
     *
     * @param context       上下文对象
     * @param uri           当前相册照片的Uri
     * @param selection     sql sql_where 之后的 string
     * @param selectionArgs ?占位符参数
     * @return 解析后的Uri对应的String
     */
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var path: String? = null
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // A null cursor gives null. use closes the cursor, and only the first row is read.
        // A provider with no _data column gives null.
        context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(projection[0])
                if (index >= 0) {
                    path = cursor.getString(index)
                }
            }
        }
        return path
    }

    /**
     * 判断Uri是否为 external Document 类型
     *
     * @param uri 当前相册照片的Uri
     * @return 是否为 external Document 类型
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * 判断Uri是否为 downloads Document 类型
     *
     * @param uri 当前相册照片的Uri
     * @return 是否为 downloads Document 类型
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * 判断Uri是否为 media Document 类型
     *
     * @param uri 当前相册照片的Uri
     * @return 是否为 media Document 类型
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
