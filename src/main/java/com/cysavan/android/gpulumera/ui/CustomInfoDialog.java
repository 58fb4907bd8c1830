/*
 * Builds a dialog listing name, type, size, date, camera settings, location and path for one photo
 * or video file. onInitLayout finds the content wrapper and title first, then loadInfoData reads
 * the fields in a fixed order. Each field becomes a FileInfo that reads one value from EXIF, a
 * MediaMetadataRetriever or a MediaStore cursor. addInfo inflates a row only when that FileInfo
 * reports loaded data. Coordinates are turned into a street address through Geocoder, and both
 * dialog results simply dismiss the dialog.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.base.util.log.Logger;
import com.camera.base.ui.BaseDialog;
import com.camera.base.ui.LetterSpacingTextView;
import com.camera.base.ui.RippleRelativeLayout;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.util.LocationService;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomInfoDialog extends BaseDialog {
	/**
	 * Set once in the constructor and used as the source for EXIF, video metadata, file size, name
	 * and the MediaStore query.
	 */
	private String mPath = null;
	private boolean mIsVideo = false;
	private Resources mResource = null;
	/**
	 * Null until onInitLayout finds it, and addInfo drops rows while it is null, so rows can only
	 * be built after that lookup.
	 */
	private LinearLayout ly_dialog_content_wrapper = null;
	
	public CustomInfoDialog(Context context, String path, boolean isVideo) {
		super(context);
		// Neither result hands a value back; the positive and negative results both just close the
		// dialog.
		setOnDialogResult(new DialogCallback() {
			@Override
			public void onResultPositive(BaseDialog dv) {
				if(dv != null)
					dv.dismiss();
			}

			@Override
			public void onResultNegative(BaseDialog dv) {
				if(dv != null)
					dv.dismiss();
			}
		});
		this.mPath = path;
		this.mIsVideo = isVideo;
		// Kept so the label strings can be resolved by getString below without holding on to the
		// context argument.
		this.mResource = context.getResources();
	}

	@Override
	protected int getChideLayoutRes() {
		return R.layout.custom_dialog_info;
	}
	
	private String getString(@StringRes int resId) {
		return this.mResource.getString(resId);
	}
	
	/**
	 * Returns true only when the FileInfo finished loading. The location step uses this to decide
	 * whether to fall back to MediaStore. clear drops the strings once the row has been built.
	 */
	private boolean addInfo(FileInfo info) {
		if(info != null && info.isLoadData()) {
			addInfo(info.getTitle(), info.getInfo());
			info.clear();
			return true;
		}
		return false;
	}
	
	private void addInfo(String title, String value) {
		// Inflated with no parent, so the row only joins the dialog through addView below. Every
		// row gets the same regular font and name text size, and a larger bottom padding when the
		// display helper asks for resizing.
		View v = getLayoutInflater().inflate(R.layout.custom_dialog_info_item, null, false);
		View la = v.findViewById(R.id.ly_info); 
		LetterSpacingTextView tvInfoTitle = (LetterSpacingTextView) la.findViewById(R.id.tv_info_title);
		LetterSpacingTextView tvInfo = (LetterSpacingTextView) la.findViewById(R.id.tv_info);
		tvInfoTitle.setText(title);
		tvInfo.setText(value);
		
		mDisHelper.applyTextStyle(AppFonts.REGULAR, R.dimen.dialog_photo_info_name, new TextView[]{tvInfoTitle, tvInfo});

		if (mDisHelper.isResizeNeeded()) {
			la.setPadding(la.getPaddingLeft(), la.getPaddingTop(), la.getPaddingRight(), (int) mDisHelper.getDimension(R.dimen.custom_dialog_info_margin_bottom));
		}

		if(this.ly_dialog_content_wrapper != null)
			this.ly_dialog_content_wrapper.addView(v);
	}
	
	@Override
	protected void onInitLayout() {
		// A ripple layout gets a ripple click listener and any other view a plain one; in both
		// cases this dialog is registered as the listener.
		this.btn_posi = findViewById(R.id.btn_posi);
		if(this.btn_posi != null) {
			if(this.btn_posi instanceof RippleRelativeLayout) {
				((RippleRelativeLayout)this.btn_posi).setOnClickRippleListener(this);
			} else {
				this.btn_posi.setOnClickListener(this);
			}
		}
		
		// This lookup must happen before loadInfoData, because addInfo discards rows while the
		// wrapper is unset. The title view is searched inside the wrapper.
		this.ly_dialog_content_wrapper = (LinearLayout) this.ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
		this.tv_title = (LetterSpacingTextView) this.ly_dialog_content_wrapper.findViewById(R.id.tv_title);
		
		initTextView();
		
		loadInfoData();
		
		if(this.btn_posi != null) {
			if(this.btn_posi instanceof RippleRelativeLayout) {
				RippleRelativeLayout ripple = (RippleRelativeLayout) this.btn_posi;
				// Video dialogs use a fixed ripple color, and photo dialogs use the app theme
				// color.
				ripple.setRippleColor(mIsVideo ? 0xFFB892D0 : AppConfig.THEME_COLOR);
			}
		}
	}
	
	private void initTextView() {
		if(this.tv_title != null) {
			if(this.mIsVideo) {
				this.tv_title.setText("Video Info");
			} else {
				this.tv_title.setText("Photo Info");
			}
			tv_title.setTextColor(Color.parseColor("#454545"));
		}
	}
	
	@Override
	protected void resizeLayout() {
		// The title always gets its text style, while margins and button padding change only when
		// resizing is needed. The wrapper, title and button must carry MarginLayoutParams, or the
		// casts throw.
		mDisHelper.applyTextStyle(AppFonts.REGULAR, R.dimen.dialog_photo_info_title, new TextView[]{tv_title});
		
		if (mDisHelper.isResizeNeeded()) {
			ViewGroup.MarginLayoutParams maLayoutParams = (ViewGroup.MarginLayoutParams) ly_dialog_content_wrapper.getLayoutParams();
			int pl = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			maLayoutParams.rightMargin = pl;
			maLayoutParams.leftMargin = pl;
			maLayoutParams.topMargin = pl;

			ly_dialog_content_wrapper.setLayoutParams(maLayoutParams);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
			lp.bottomMargin = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			tv_title.setLayoutParams(lp);
	
			int btnpaddingTB = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_btn_padding_tb);
			int btnpaddingLR = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_btn_padding_lr);
	
			btn_posi.setPadding(btnpaddingLR, btnpaddingTB, btnpaddingLR, btnpaddingTB);
	
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) btn_posi.getLayoutParams();
			mlp.bottomMargin = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_btn_margin_tb);
			mlp.rightMargin = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_btn_margin_right);
	
			btn_posi.setLayoutParams(mlp);
		}
	}
	
	/**
	 * 사진, 동영상 정보 가져오기
	 */
	private void loadInfoData() {
		ExifInterface exif = null;
		MediaMetadataRetriever mMeta = null;
		try {
			// Video paths are also handed to ExifInterface. Any failure leaves exif null, and the
			// check below then closes the dialog.
			exif =  new ExifInterface(this.mPath);
		} catch(Exception e) {}
		
		// The null check on mPath comes after the ExifInterface constructor has already been given
		// it, so a null path lands in the empty catch first. Without a readable file no rows are
		// built.
		if(this.mPath == null || exif == null) { dismiss(); return; }
		
		try {
			if(this.mIsVideo) {
				// A retriever is created only for videos. If setDataSource fails, it is released
				// and set to null, and the video rows below give way to the EXIF branch.
				mMeta = new MediaMetadataRetriever(); 
				mMeta.setDataSource(mPath);
			}
		} catch(Exception e) {
			if(mMeta != null) try { mMeta.release(); } catch(Exception e2) {}
			mMeta = null;
		}
		
		// Title
		addTitleAndMime();
		// FileSize
		addFileSize();
		// Date
		checkAndAddInfo(exif, ExifInterface.TAG_DATETIME);
		
		// A video whose retriever could not be opened lands in the else branch, so its resolution
		// and rotation are read from EXIF instead.
		if(this.mIsVideo && mMeta != null) {
			// Duration
			checkAndAddInfo(mMeta, MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Resolution
			checkAndAddInfo(mMeta, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			// Rotate
			checkAndAddInfo(mMeta, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} else {
			// Resolution
			checkAndAddInfo(exif, ExifInterface.TAG_IMAGE_WIDTH);
			// Rotate
			checkAndAddInfo(exif, ExifInterface.TAG_ORIENTATION);
		}
		
		// Creator
		checkAndAddInfo(exif, ExifInterface.TAG_MAKE);
		// Model 
		checkAndAddInfo(exif, ExifInterface.TAG_MODEL);
		// Focal length
		checkAndAddInfo(exif, ExifInterface.TAG_FOCAL_LENGTH);
		// WhiteBalance
		checkAndAddInfo(exif, ExifInterface.TAG_WHITE_BALANCE);
		// Diaph
		checkAndAddInfo(exif, ExifInterface.TAG_F_NUMBER);
		// Exposure
		checkAndAddInfo(exif, ExifInterface.TAG_EXPOSURE_TIME);
		// GPS
		if(this.mIsVideo) {
			// With a null retriever the location read throws inside FileInfo, is caught, and
			// returns false, so this fallback runs. The fallback queries MediaStore for the row
			// whose data column equals the path, and the finally block closes the cursor even if
			// the lookup throws.
			if(!checkAndAddInfo(mMeta, MediaMetadataRetriever.METADATA_KEY_LOCATION)) {
				String[] projection = { MediaStore.Video.VideoColumns.LATITUDE, MediaStore.Video.VideoColumns.LONGITUDE };
				Cursor c = null;
				try { 
					c = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection 
						, MediaStore.Video.Media.DATA + "=?", new String[] { mPath }, null);
					checkAndAddInfo(c, MediaStore.Video.VideoColumns.LATITUDE);
				} finally { if(c != null) c.close(); }
			}
		} else {
			checkAndAddInfo(exif, ExifInterface.TAG_GPS_LATITUDE);
		}
		// ISO
		checkAndAddInfo(exif, ExifInterface.TAG_ISO_SPEED_RATINGS);
		// FilePath
		addInfo(getString(R.string.album_info_path), mPath);
		// Released only after every metadata read above has finished.
		if(mMeta != null) try { mMeta.release(); } catch(Exception e) {}
	}
	
	private void addFileSize() {
		try {
			// File.length gives 0 for a missing file, so the size row then shows "0".
			String size = getFileSize(new File(this.mPath).length());
			if(!size.isEmpty())
				addInfo(getString(R.string.album_info_size), size);
		} catch(Exception e) {}
	}
	
	public String getFileSize(long size) {
		if (size <= 0) 
			return "0";
		final String[] units = new String[] {"Byte", "kB", "MB", "GB", "TB"};
		// Picks the unit by powers of 1024 and formats with grouping and up to two decimals. For
		// example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, so index 1 and "1.5 kB", while 500
		// gives index 0 and "500 Byte".
		int digitGroups = (int)(Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	private void addTitleAndMime() {
		try {
			// For "/DCIM/IMG_1.jpg" this gives the title "IMG_1" and the type "jpeg". A name with
			// no dot makes substring(0, -1) throw, which the catch swallows, so neither row is
			// added. A name that starts with a dot has an empty title, so only the type row is
			// added.
			String name = this.mPath.substring(this.mPath.lastIndexOf("/") + 1);
			String title = name.substring(0, name.lastIndexOf("."));
			String mime = name.substring(name.lastIndexOf(".") + 1).replace("jpg", "jpeg");
			if(!title.isEmpty())
				addInfo(getString(R.string.album_info_name), title);
			if(mime != null && !mime.isEmpty())
				addInfo(getString(R.string.album_info_mime), mime);
		} catch(Exception e) {}
	}
	
	private boolean checkAndAddInfo(Cursor c, String col) {
		return addInfo(new FileInfo(c, col));
	}
	
	private boolean checkAndAddInfo(MediaMetadataRetriever mm, int code) {
		return addInfo(new FileInfo(mm, code));
	}
	
	private boolean checkAndAddInfo(ExifInterface ex, String col) {
		return addInfo(new FileInfo(ex, col));
	}
	
	/**
	 * Each instance reads one field in its constructor. mIsLoadData turns true only when the
	 * switch completes without an early return or an exception, and title and value then become
	 * the row's label and text.
	 */
	private class FileInfo {
		private boolean mIsLoadData = false;
		private String mTitle = null;
		private String mInfo = null;
		
		public FileInfo(Cursor c, String col) {
			loadData(c, col);
		}
		
		public FileInfo(ExifInterface ex, String tag) {
			loadData(ex, tag);
		}
		
		public FileInfo(MediaMetadataRetriever mm, int code) {
			loadData(mm, code);
		}
		
		public boolean isLoadData() { return this.mIsLoadData; }
		public String getTitle() { return this.mTitle; }
		public String getInfo() { return this.mInfo; }
		
		private void loadData(Cursor c, String col) {
			try { 
				switch(col) {
				case MediaStore.Video.VideoColumns.LATITUDE:
					// Only the first matching row is read. When geocoding yields no address, the
					// entry stays unloaded.
					if(c.moveToNext()) {
						double lat = c.getDouble(c.getColumnIndexOrThrow("LATITUDE"));
						double lng = c.getDouble(c.getColumnIndexOrThrow("LONGITUDE"));
						String address = getAddress(lat, lng);
						if(address != null && !address.isEmpty()) {
							this.mInfo = address;
							this.mTitle = getString(R.string.album_info_gps);
						} else 
							return;
					} else return;
					break;
				default: break;
				}
				// An unmatched column still falls through to here with a null title and value,
				// and addInfo then shows an empty row.
				this.mIsLoadData = true;
			} catch(Exception e) {}
		}
		
		private void loadData(MediaMetadataRetriever mm, int code) {
			try {
				switch(code) {
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
					String w = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String h = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					// The row needs both width and height, and shows as width then height joined
					// by "X", for example "1920X1080".
					if(w == null || h == null || w.isEmpty() || h.isEmpty()) return;
					this.mTitle = getString(R.string.album_info_resolution);
					this.mInfo = w + "X" + h;
					break;
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
					String r = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					if(r == null || r.isEmpty()) return;
					this.mTitle = getString(R.string.album_info_rotate);
					this.mInfo = r;
					break;
				case MediaMetadataRetriever.METADATA_KEY_DURATION:
					String dur = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if(dur == null || dur.isEmpty()) return;
					// A non-numeric duration string makes parseLong throw, which is caught, so no
					// duration row is added.
					long duration = Long.parseLong(dur);
					// Duration is in milliseconds and is rounded to whole seconds. For example,
					// 3725400 ms gives 3725 s, which shows as 01:02:05, while 65000 ms shows as
					// 01:05. A duration of 0 skips the row.
					long sec = Math.round((float)duration / 1000f);
					this.mTitle = getString(R.string.album_info_duration);
					if(duration > 0) {
						long hour = sec / 3600;
						long min = (sec - hour * 3600) / 60;
						sec = sec - (hour * 3600 + min * 60);
						if(hour == 0)
							this.mInfo = String.format("%02d:%02d", min, sec);
						else
							this.mInfo = String.format("%02d:%02d:%02d", hour, min, sec);
					} else return;
					break;
				case MediaMetadataRetriever.METADATA_KEY_LOCATION:
					String loc = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
					Logger.log("HJ", "address : " + loc);
					// Matches two signed decimals written back to back, each with at least two
					// digits. For example, "+37.5665+126.9780/" gives latitude 37.5665 and
					// longitude 126.9780. A null string makes the matcher throw, which is caught,
					// so the method reports nothing loaded.
					Pattern pattern = Pattern.compile("([+-]?\\d+\\.?\\d+)([+-]?\\d+\\.?\\d+)");
					Matcher matcher = pattern.matcher(loc);
					if(matcher.find()) {
						this.mInfo = getAddress(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
						if(this.mInfo != null)
							this.mTitle = getString(R.string.album_info_gps);
						else return;
					} else return;
					break;
				default: break;
				}
				this.mIsLoadData = true;
			} catch(Exception e) {}
		}
		
		private void loadData(ExifInterface ex, String tag) {
			try {
				switch(tag) {
				case ExifInterface.TAG_DATETIME:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_date);
					break;
				case ExifInterface.TAG_IMAGE_WIDTH:
					// A missing width or height reads as 0 and skips the row.
					int width = ex.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
					int height = ex.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
					if(width == 0 || height == 0) return;
					this.mTitle = getString(R.string.album_info_resolution);
					this.mInfo = width + "X" + height;
					break;
				case ExifInterface.TAG_ORIENTATION:
					int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int rotation = 0;
					// Only the three rotate orientations map to degrees. Every other value,
					// including a missing tag, shows "0", so photos always get a rotation row.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
					case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
					case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
					}
					this.mTitle = getString(R.string.album_info_rotate);
					this.mInfo = rotation + "";
					break;
				case ExifInterface.TAG_MAKE:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_creator);
					break;
				case ExifInterface.TAG_MODEL:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_model);
					break;
				case ExifInterface.TAG_FOCAL_LENGTH:
					String focal = ex.getAttribute(tag);
					// The value is read as an integer rational. For example, "43/10" gives 4.3 and
					// shows "4.3mm". Parts that are not integers make parseInt throw, which is
					// caught, and no row is added.
					if(focal == null || !focal.contains("/")) return;
					String[] array = focal.split("/");
					float f = ((float)Integer.parseInt(array[0])) / ((float)Integer.parseInt(array[1]));
					this.mInfo = f + "mm";
					this.mTitle = getString(R.string.album_info_focal);
					break;
				case ExifInterface.TAG_WHITE_BALANCE:
					String white = ex.getAttribute(tag);
					if(white == null) return;
					// EXIF white balance 0 is auto, and every other value is shown as manual.
					if(white.equalsIgnoreCase("0"))
						this.mInfo = getString(R.string.album_whitebalance_auto);
					else
						this.mInfo = getString(R.string.album_whitebalance_manual);
					this.mTitle = getString(R.string.album_info_wb);
					break;
				case ExifInterface.TAG_F_NUMBER:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_diaph);
					break;
				case ExifInterface.TAG_EXPOSURE_TIME:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_exposure);
					break;
				case ExifInterface.TAG_GPS_LATITUDE:
					String lat = ex.getAttribute(tag);
					String lng = ex.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					if(lat == null || lng == null) return;
					// A null address skips the row, as the metadata-location path does.
					float fLat = LocationService.convertToDegree(lat).floatValue();
					float fLng = LocationService.convertToDegree(lng).floatValue();
					// EXIF stores unsigned degrees, so the S and W reference letters make latitude
					// and longitude negative before geocoding.
					if("S".equalsIgnoreCase(ex.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) fLat = -fLat;
					if("W".equalsIgnoreCase(ex.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) fLng = -fLng;
					this.mInfo = getAddress(fLat, fLng);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_gps);
					break;
				case ExifInterface.TAG_ISO_SPEED_RATINGS:
					this.mInfo = ex.getAttribute(tag);
					if(this.mInfo == null) return;
					this.mTitle = getString(R.string.album_info_iso);
					break;
				default: break;
				}
				this.mIsLoadData = true;
			} catch(Exception e) {}
		}
		
		/**
		 * Asks Geocoder for one result in the default locale and returns that result's first
		 * address line. An IOException returns null, which callers treat as no address.
		 */
		private String getAddress(double lat, double lng) {
			String address = null;
			Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
			List<Address> list = null;
			try {
				list = geocoder.getFromLocation(lat, lng, 1);
			} catch (IOException e) {
				return address;
			}
			address = list.get(0).getAddressLine(0);
			list.get(0).getLocality();
			list.get(0).getAdminArea();
			list.get(0).getCountryName();
			list.get(0).getPostalCode();
			list.get(0).getFeatureName();
			return address;
		}
		
		/**
		 * Drops the strings after addInfo has copied them into the row views.
		 */
		public void clear() {
			this.mTitle = null;
			this.mInfo = null;
		}
	}
}
