/*
 * Pairs a movie stream with its movie info record.
 */
package com.example.eproxnova

data class HeroItem(val movie: MovieStream, val info: MovieInfo)
