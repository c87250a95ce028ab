/*
 * Binds mixed search results, each an Element2 or one of its subtypes, to rows showing name,
 * location, score, badges and a photo. getView picks each row's text and icons by runtime type and
 * uses image bytes when an element already carries them. Otherwise it shows a type-specific
 * placeholder, and for qualifying doctors it also asks JsonImageLoader to fetch a photo. The
 * loader reports back through onImageLoaded, which stores the bytes on the element so the next
 * bind of that row decodes them directly. The results list must be assigned before the list view
 * asks for its count.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.controller.image.JsonImageLoader;
import com.selsadex.model.entity.Doctor;
import com.selsadex.model.entity.Element2;
import com.selsadex.model.entity.Flagged;
import com.selsadex.model.entity.Item;
import com.selsadex.model.entity.Labeled;
import com.selsadex.model.entity.Starred;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PopupDialogRight;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResultAdapter extends BaseAdapter implements JsonImageLoader.ImageCallback {

	private Context context;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * This must be set before the adapter is attached, as getCount reads its size directly.
	 */
	public ArrayList<Element2> results;
	public JsonImageLoader imageLoader;

	public SearchResultAdapter(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new JsonImageLoader(context);
		// Registers this adapter as the loader's callback, so fetched photos arrive in
		// onImageLoaded.
		imageLoader.callback = this;
	}

	/**
	 * Returns null for a position past the end instead of throwing, and getView checks for that
	 * before binding.
	 */
	private Element2 getResult(int position) {
		return (position < results.size() ? results.get(position) : null);
	}

	@Override
	public void onImageLoaded(final ImageView imageView, final byte[] imageBytes, final Object data) {
		// Decoding and setting the bitmap are posted to the UI thread, since views may only be
		// touched there. Without element data there is nothing to store the bytes on, so the call
		// is ignored. Stored bytes let later binds decode locally, while missing or undecodable
		// bytes fall back to the doctor placeholder.
		if (data != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bitmap imageBitmap = null;
					Logger.log("TAG", "BITMAP, imageBytes = " + imageBytes);
					if (imageBytes != null) {
						imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
						((Element2) data).data = imageBytes;
					}
					if (imageBitmap == null) {
						imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_placeholder_1);
						Logger.log("TAG", "BITMAP, in else = " + imageBitmap);
					}
					
					Logger.log("TAG", "BITMAP, imageBitmap = " + imageBitmap);
					imageView.setImageBitmap(imageBitmap);
				}
			});
		}
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return getResult(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ResultViewHolder holder;
		// A new row looks up every child once and keeps them in a holder tagged on the view, and
		// recycled rows reuse that holder.
		if (view == null) {
			holder = new ResultViewHolder();
			view = inflater.inflate(R.layout.row_search_detail, null);
			holder.distanceLayout = (LinearLayout) view.findViewById(R.id.lnrDistance);
			holder.photoView = (RoundedImageView) view.findViewById(R.id.imgItemImage);
			holder.praxifiedIcon = (ImageView) view.findViewById(R.id.image_praxified);
			holder.verifiedIcon = (ImageView) view.findViewById(R.id.imgVerified);
			holder.infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
			holder.ratingView = (TextView) view.findViewById(R.id.txtRating);
			holder.nameView = (TextView) view.findViewById(R.id.txtName);
			holder.detailView = (TextView) view.findViewById(R.id.txtDetail1);
			holder.locationView = (TextView) view.findViewById(R.id.txtLocation);
			holder.distanceValueView = (TextView) view.findViewById(R.id.txtDistValue);
			holder.phoneView = (TextView) view.findViewById(R.id.txtNumberToCall);
			holder.distanceUnitView = (TextView) view.findViewById(R.id.txtDistUnit);

			Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Light.ttf");
			tf = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Regular.ttf");

			Typeface tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Semibold.ttf");
			holder.nameView.setTypeface(tfBold);
			holder.detailView.setTypeface(tf);
			view.setTag(holder);
		} else {
			holder = (ResultViewHolder) view.getTag();
		}

		// The listener is replaced on every bind because rows are recycled. The popup it opens
		// does not depend on the row's data.
		holder.infoIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is placed relative to the icon's screen position: 50 pixels left, and
				// 35 pixels down once the 30 added at showAtLocation is counted. An icon at (400,
				// 200) gives a popup at (350, 235).
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				Point point = new Point();
				point.x = location[0] - 50;
				point.y = location[1] + 5;

				PopupDialogRight popupDialog = new PopupDialogRight();
				Activity activity = SearchResultAdapter.this.activity;
				LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.popup);
				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.trends_value_popup, viewGroup);
				popupDialog.popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				popupDialog.popupWindow.setContentView(layout);
				popupDialog.popupWindow.setFocusable(true);
				popupDialog.popupWindow.setBackgroundDrawable(new BitmapDrawable());
				TextView txtPopupMessage = (TextView) layout.findViewById(R.id.txtValue);
				txtPopupMessage.setText("Free of cost service");

				popupDialog.popupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, point.x + 0, point.y + 30);
			}
		});

		// Alternates backgrounds: even positions such as 0, 2 and 4 get the white colour, and odd
		// ones get the lighter one.
		if (position == 0 || position % 2 == 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.search_list_color_white));
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.search_list_color_white_light));
		}

		Element2 result = getResult(position);
		if (result != null) {
			Logger.log("Search Adapter", "Instance of :" + result.getClass());
			if (result instanceof Doctor) {
				holder.nameView.setText("Dr. " + result.title.trim());
			} else {
				holder.nameView.setText(result.title);
			}
			if (result.description != null) {
				String detail = result.description;
				int count = result.count;
				// A count above one marks grouped results. A description "D" with count 3 shows as
				// "D  2 More".
				if(count > 1){
					detail += "  " + (count - 1) + " More";	
				}
				// INVISIBLE rather than GONE keeps the row's layout space when there is no detail
				// text.
				if (detail.trim().length() > 1) {
					holder.locationView.setVisibility(View.VISIBLE);
					holder.locationView.setText(detail);
				} else {
					holder.locationView.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.locationView.setVisibility(View.INVISIBLE);
			}

			if (!result.visible) {
				holder.verifiedIcon.setVisibility(View.GONE);
			} else {
				holder.verifiedIcon.setVisibility(View.VISIBLE);
			}

			double score = result.score;
			if (result instanceof Doctor) {
				if (!((Doctor) result).isFromSelsadex) {
					holder.praxifiedIcon.setVisibility(View.GONE);
				} else {
					holder.praxifiedIcon.setVisibility(View.VISIBLE);
				}
				String state = ((Doctor) result).state;
				String city = ((Doctor) result).city;
				String location = "";
				// City "X" and state "Y" give "X, Y". A city alone gives "X," once the trailing
				// space is trimmed.
				if (city != null && city.trim().length() > 0) {
					location += city.trim() + ", ";
				}

				if (state != null && state != "") {
					location += state;
				}
				

				holder.detailView.setText(location.trim());
				holder.detailView.setVisibility(View.VISIBLE);
				holder.distanceValueView.setText(((Doctor) result).score + "");
			} else {
				holder.detailView.setText("");
				holder.detailView.setVisibility(View.GONE);
			}

			// Any result type with a positive score shows it with its unit, and zero or a negative
			// score hides both.
			if (score > 0) {
				holder.distanceValueView.setText(String.valueOf(score));
				holder.distanceValueView.setVisibility(View.VISIBLE);
				holder.distanceUnitView.setVisibility(View.VISIBLE);
			} else {
				holder.distanceValueView.setText("");
				holder.distanceValueView.setVisibility(View.GONE);
				holder.distanceUnitView.setVisibility(View.GONE);
			}

			// Phone and info views are hidden for non-Item results here. Item rows set them only
			// in the no-image branch below.
			if (!(result instanceof Item)) {
				holder.phoneView.setVisibility(View.GONE);
				holder.infoIcon.setVisibility(View.GONE);
			}

			byte[] imageBytes;
			if (result instanceof Doctor) {
				imageBytes = ((Doctor) result).data;
			} else {
				imageBytes = result.data;
			}
			// Bytes already attached to the result, such as those stored by onImageLoaded, are
			// decoded here instead of being fetched again.
			if (imageBytes != null) {
				Bitmap photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				if (photo != null) {
					holder.photoView.setImageBitmap(photo);
				}
			} else {
				// Without bytes, the first matching type in this order picks the placeholder
				// image. Flagged, Starred and Labeled each drive the praxified badge from their
				// own flag.
				if (result instanceof Flagged) {
					holder.photoView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.hos_placeholder_hospitallist));
					if (!((Flagged) result).selected) {
						holder.praxifiedIcon.setVisibility(View.GONE);
					} else {
						holder.praxifiedIcon.setVisibility(View.VISIBLE);
					}
				}

				else if (result instanceof Starred) {
					holder.photoView.setImageResource(R.drawable.pharmacies_laceholder_pharmalist);
					if (!((Starred) result).archived) {
						holder.praxifiedIcon.setVisibility(View.GONE);
					} else {
						holder.praxifiedIcon.setVisibility(View.VISIBLE);
					}
				} else if (result instanceof Labeled) {
					holder.photoView.setImageResource(R.drawable.labs_placeholder_lablist);
					if (!((Labeled) result).active) {
						holder.praxifiedIcon.setVisibility(View.GONE);
					} else {
						holder.praxifiedIcon.setVisibility(View.VISIBLE);
					}
				} else if (result instanceof Item) {
					holder.photoView.setImageResource(R.drawable.search_placeholder_ambulance);
					holder.praxifiedIcon.setVisibility(View.GONE);
					holder.phoneView.setVisibility(View.VISIBLE);

					String value = ((Item) result).value;
					// The info icon appears only when the Item's value equals "Emri Service".
					if (value != null && value.equals("Emri Service")) {
						holder.infoIcon.setVisibility(View.VISIBLE);
					} else {
						holder.infoIcon.setVisibility(View.GONE);
					}

					holder.phoneView.setText(((Item) result).label);
				} else {
					holder.photoView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_placeholder_1));
				}
				// The placeholder set above stays visible until the fetched photo arrives through
				// onImageLoaded. The element is passed as callback data so the bytes can be stored
				// on it.
				if (result instanceof Doctor && ((Doctor) result).isFromSelsadex && result.locked) {
					JSONObject params = new JSONObject();
					try {
						// A failure to add the userId is only printed, and the request is still
						// sent.
						params.put("userId", ((Doctor) result).userId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String method = context.getResources().getString(R.string.ipaddress) + "XtrWS/ClientAccess?&getUserPhoto=";
					imageLoader.displayImage(method, holder.photoView, params, result);
				}
			}
		}
		return view;
	}

	/**
	 * Holds the child views of one row, so recycled rows skip repeated lookups.
	 */
	private final class ResultViewHolder {
		TextView ratingView;
		TextView nameView;
		TextView detailView;
		TextView locationView;
		RoundedImageView photoView;
		ImageView praxifiedIcon;
		ImageView verifiedIcon;
		ImageView infoIcon;
		LinearLayout distanceLayout;
		TextView distanceValueView;
		TextView distanceUnitView;
		TextView phoneView;
	}
}
