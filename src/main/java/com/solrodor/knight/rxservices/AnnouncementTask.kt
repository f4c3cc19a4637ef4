/*
 * Declares the Retrofit endpoint POST rider/announcelist for the read task typed on
 * AnnouncementModel. Query-map entries go into the URL and field-map entries into the form-encoded
 * body. The reply is an rx Observable of a MotherModel wrapping AnnouncementModel.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.AnnouncementModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class AnnouncementTask : ReadKnightRxHttpTask<AnnouncementTask.RxHttpService, AnnouncementModel>() {

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/announcelist")
        fun getAnnouncements(@QueryMap queryMap: MutableMap<String, String>,
                             @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<AnnouncementModel>>
    }
}
