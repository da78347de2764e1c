/*
 * Enumerates three stream format choices: Auto, TS and HLS.
 */
package com.personal.auroraiptv.data.models

enum class StreamFormat { Auto, TS, HLS }
