/*
 * Caches the text view of one spinner row for reuse.
 */
package com.selsadex.xtremum.controller;

import android.widget.TextView;

final class SpinnerItemHolder {
	TextView nameView;
}
