/*
 * Caches the city name TextView of one inflated row so that recycled rows skip the view lookup.
 */
package com.selsadex.metropolis.controller;

import android.widget.TextView;

final class CityViewHolder
{		
	TextView cityName;
}
