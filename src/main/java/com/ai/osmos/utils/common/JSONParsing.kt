package com.ai.osmos.utils.common

import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.CarouselAdElementsWrapper
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MediaElement
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd

import org.json.JSONObject

class JSONParsing {
    companion object {

        /**
         * A null map serialises as "{}". A map that fails to convert also yields "{}", which has
         * no "response" key, so parseAdData returns an empty map.
         */
        private fun mapToJson(map: Map<String, Any?>?): String {
            return try {
                JSONObject(map ?: emptyMap<String, Any?>()).toString()
            } catch (e: Exception) {
                "{}"
            }
        }

        /**
         * Utility function to safely get a string from a JSONObject
         * @param key The key to look up in the object
         * @param default The default value to return if the key doesn't exist
         * @return The string value or default if not found
         */
        private fun JSONObject.safeString(key: String, default: String = ""): String {
            // The has check returns the caller's default for absent keys. optString also falls
            // back to it when the value cannot be read.
            return if (has(key)) optString(key, default) else default
        }

        /**
         * Utility function to safely get an integer from a JSONObject
         * @param key The key to look up in the object
         * @param default The default value to return if the key doesn't exist
         * @return The integer value or default if not found
         */
        private fun JSONObject.safeInt(key: String, default: Int = 0): Int {
            // Absent keys and values that cannot be coerced to an int both give the default.
            return if (has(key)) optInt(key, default) else default
        }

        /**
         * Parse an image ad from a JSONObject
         * This is a helper method used by parseAdData
         */
        private fun parseImageAd(adObject: JSONObject, cliUbid: String): ImageAd {
            // First, we'll extract the elements object
            val elements = adObject.getJSONObject("elements")
            val item = AdElement(
                value = elements.safeString("value"),
                height = elements.safeInt("height"),
                width = elements.safeInt("width"),
                type = elements.safeString("type"),
                destinationUrl = elements.optString("destination_url", null),
                mutableListOf(),
                closeButtonSec = if (elements.has("close_button_sec"))
                    elements.getInt("close_button_sec") else null
            )
            return ImageAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = item,
                cliUbid = cliUbid
            )
        }

        /**
         * Parse a video ad from a JSONObject
         * This is a helper method used by parseAdData
         */
        private fun parseVideoAd(adObject: JSONObject, cliUbid: String): VideoAd {
            // First, we'll extract the elements object
            val elements = adObject.getJSONObject("elements")
            val item = AdElement(
                value = elements.safeString("value"),
                height = elements.safeInt("height"),
                width = elements.safeInt("width"),
                type = elements.safeString("type"),
                destinationUrl = elements.optString("destination_url", null),
                videoProgressSec = if (elements.has("video_progress_sec"))
                    elements.getInt("video_progress_sec") else null,
                closeButtonSec = if (elements.has("close_button_sec"))
                    elements.getInt("close_button_sec") else null
            )
            return VideoAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = item,
                cliUbid = cliUbid
            )
        }

        /**
         * Parse a carousel ad from a JSONObject
         * This is a helper method used by parseAdData
         */
        private fun parseCarouselAd(adObject: JSONObject, cliUbid: String): CarouselAd {
            // We'll manually construct the CarouselAd from the JSONObject
            val jsonAd = adObject.getJSONObject("elements")
            // carousel_cards must be an array of objects, each holding a media object. Otherwise
            // getJSONArray or getJSONObject throws.
            val carouselCards = jsonAd.getJSONArray("carousel_cards")
            val carouselElements = ArrayList<CarouselAdElement>()
            for (i in 0 until carouselCards.length()) {
                val item = carouselCards.getJSONObject(i)
                val mediaObj = item.getJSONObject("media")
                val media = MediaElement(
                    value = mediaObj.optString("value"),
                    height = mediaObj.optInt("height"),
                    width = mediaObj.optInt("width"),
                    type = mediaObj.optString("type")
                )
                // A missing destination_url becomes an empty string here, not null.
                val destinationUrl = item.optString("destination_url")
                carouselElements.add(
                    CarouselAdElement(
                        media = media,
                        destinationUrl = destinationUrl
                    )
                )
            }
            return CarouselAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = CarouselAdElementsWrapper(carouselElements),
                cliUbid = cliUbid
            )
        }

        /**
         * Parse a multi ads from a JSONObject
         * This is a helper method used by parseAdData
         */
        private fun parseMultiAds(adObject: JSONObject, cliUbid: String): MultiAd {
            // First, we'll extract the elements object
            val elements = adObject.getJSONObject("elements")

            val item = AdElement(
                value = elements.safeString("value"),
                height = elements.safeInt("height"),
                width = elements.safeInt("width"),
                type = elements.safeString("type"),
                destinationUrl = elements.optString("destination_url", null),
                videoProgressSec = if (elements.has("video_progress_sec"))
                    elements.getInt("video_progress_sec") else null,
                closeButtonSec = if (elements.has("close_button_sec"))
                    elements.getInt("close_button_sec") else null
            )
            return MultiAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = item,
                cliUbid = cliUbid
            )
        }

        /**
         * Parse ad data from a map response from the AdsApi
         * Tries to resolve and return actual instances of various ad types into a map,
         * where each key is a request_id and the value is a list of ads for that request
         */
        fun parseAdData(
            response: Map<String, Any?>,
            cli_ubid: String
        ): Map<String, List<BaseAd>> {
            val result = mutableMapOf<String, List<BaseAd>>()

            // Any exception from a parser ends the whole parse. Groups finished before the failure
            // stay in the result, and the failing group and all later ones are lost. A non-numeric
            // close_button_sec or video_progress_sec is enough to trigger this, because getInt
            // throws.
            try {
                // Try to parse the response into JSONObject
                val responseJson = JSONObject(mapToJson(response))

                // Extract the response object
                val responseObj = responseJson.optJSONObject(Constants.JSON_KEY_RESPONSE) ?: return result

                // Get data and ads
                val data = JSONObject(responseObj.optString(Constants.JSON_KEY_DATA))

                val ads = data.optJSONObject("ads") ?: return result

                // Process each request_id group
                for (requestId in ads.keys()) {
                    val adList = ads.getJSONArray(requestId)
                    val processedAds = mutableListOf<BaseAd>()

                    // Process each ad in the list
                    for (i in 0 until adList.length()) {
                        val ad = adList.getJSONObject(i)
                        // Ads without an elements object are skipped and never reach the result.
                        val elements = ad.optJSONObject("elements") ?: continue

                        //Determine TYPE
                        var effectiveType = AdType.fromString(elements.optString("type", "IMAGE"))
                        // carousel_cards decides the type even when elements.type names something
                        // else.
                        if (elements.has("carousel_cards")) {
                            effectiveType = AdType.CAROUSEL
                        }
                        // Any list holding more than one ad makes every ad in it a MULTI_AD,
                        // overriding both the declared type and carousel_cards. For example, three
                        // ads under one request_id give three MultiAd instances. A single ad keeps
                        // its own type.
                        if (adList.length() > 1) {
                            effectiveType = AdType.MULTI_AD
                        }

                        // Parse according to type
                        val processedAd = when (effectiveType) {
                            AdType.IMAGE -> parseImageAd(ad,cli_ubid)
                            AdType.VIDEO -> parseVideoAd(ad,cli_ubid)
                            AdType.CAROUSEL -> parseCarouselAd(ad,cli_ubid)
                            AdType.MULTI_AD -> parseMultiAds(ad,cli_ubid)
                            // UNKNOWN ads are dropped rather than failing the group.
                            AdType.UNKNOWN -> null
                        }

                        if (processedAd != null) {
                            processedAds.add(processedAd)
                        }
                    }

                    // A request_id is still present with an empty list when all of its ads were
                    // skipped.
                    result[requestId] = processedAds
                }
            } catch (e: Exception) {
                // Return empty result on error
            }
            return result
        }

    }
}
