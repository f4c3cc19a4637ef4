/*
 * Pairs a picture's path record with its ThumbnailView.
 */
package com.solrodor.multishootcamera.model

import com.solrodor.multishootcamera.widget.ThumbnailView

data class CompressData(val picData: PicUrlData, val thumbnailView: ThumbnailView)
