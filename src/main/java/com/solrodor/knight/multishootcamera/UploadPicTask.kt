/*
 * Uploads one JPEG file as a multipart part named "file" to rider/uploaddeliveredpic and passes
 * the parsed UploadPicModel to a ResponseListener. The request body and part are built once, when
 * the task is constructed. doRequestData subscribes on the IO scheduler, delivers on the Android
 * main thread and wraps the listener in KnightCommonSubscriber. It returns the Subscription so the
 * caller can unsubscribe.
 */
package com.solrodor.knight.multishootcamera

import com.solrodor.dns.callback.ResponseListener
import com.solrodor.knight.models.UploadPicModel
import com.solrodor.knight.net.KnightCommonSubscriber
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import rx.Observable
import rx.schedulers.Schedulers
import rx.Subscription
import java.io.File

class UploadPicTask(file: File) : ReadKnightRxHttpTask<UploadPicTask.Service, UploadPicModel>() {

    private var requestBody: RequestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
    /**
     * The part's filename is always the fixed string "image", whatever the file is called.
     */
    private var part: MultipartBody.Part = MultipartBody.Part.createFormData("file", "image", requestBody)

    override fun doRequestData(listener: ResponseListener<*>?): Subscription {
        // The base URL is fixed here instead of coming from the caller, and the created service is
        // cast to this task's Service.
        return (createService("https://upload.example") as Service)
                .upload(part)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(KnightCommonSubscriber<UploadPicModel>(listener))
    }

    interface Service {
        @Multipart
        @POST("rider/uploaddeliveredpic")
        fun upload(@Part part: MultipartBody.Part)
                : Observable<MotherModel<UploadPicModel>>
    }
}
