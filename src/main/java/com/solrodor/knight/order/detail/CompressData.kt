/*
 * Pairs a picture's URL data with the upload view that shows its thumbnail.
 */
package com.solrodor.knight.order.detail

import com.solrodor.knight.order.widget.UploadPicView
import com.solrodor.multishootcamera.model.PicUrlData

internal data class CompressData(val picData: PicUrlData,
        val thumbnailView: UploadPicView)
