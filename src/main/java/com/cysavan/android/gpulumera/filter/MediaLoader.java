/*
 * Reads photos and videos from the Android MediaStore on an RxJava io thread, fills a caller-owned
 * list, then reports back through listeners on the main thread. Callers configure it with the
 * chained setters; setDataList and setArrayClass must be called before loading, and the array
 * class decides which item objects are built. loadItems lists media in pages of up to 99 items: an
 * INIT pass runs a new query and keeps its cursor in mCursor, a CONTINUE pass reads on from where
 * it stopped, and hasMore tells whether rows remain. loadBuckets lists folders with item counts,
 * and one loading flag keeps both loads on an instance from overlapping.
 */
package com.cysavan.android.gpulumera.filter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.gallery.AlbumItem;
import com.cysavan.android.gpulumera.model.FilterOption;
import com.cysavan.android.gpulumera.model.ImageSaveInfo;
import com.cysavan.android.gpulumera.util.Util;

import java.util.ArrayList;

public class MediaLoader {
	/**
	 * Name of the first entry loadBuckets adds, whose size is the sum of all bucket counts.
	 */
	public static String allPhotosName = "All Photos";
	private Context mContext = null;
	/**
	 * Owned by the caller; it is cleared and filled on the io thread and is complete only when a
	 * listener fires.
	 */
	private ArrayList mDataList;
	private MediaType mediaType = MediaType.IMAGES;
	/**
	 * Compared by identity: loadItems builds AlbumItem or FilterOption entries and loadBuckets
	 * builds ImageSaveInfo entries; with any other class the list is only cleared.
	 */
	private Object mArrayClass = null;
	private LoadMode loadMode = LoadMode.INIT;
	/**
	 * Kept open between an INIT pass and later CONTINUE passes; its position marks where the next
	 * page starts.
	 */
	private Cursor mCursor = null;
	private LoadListener loadListener = null;
	private CompleteListener completeListener = null;
	/**
	 * Items whose modification date is above this get the new badge; the default of Long.MAX_VALUE
	 * means none do.
	 */
	private long mDateThreshold = Long.MAX_VALUE;
	private boolean mClearBeforeLoad = true;
	private boolean loading = false;
	private final Object lock = new Object();
	private int itemCount = 0;
	private String mBucketName = null;
	/**
	 * Appended as a SQL LIMIT only when positive.
	 */
	private int limit = -1;
	/**
	 * -1 means no folder filter in the combined image and video query.
	 */
	private int parentId = -1;

	/**
	 * 생성자.
	 *
	 * @param context 컨텍스트.
	 */
	public MediaLoader(Context context) {
		setContext(context);
	}

	private void setContext(Context context) {
		mContext = context;
	}

	public MediaLoader setDataList(ArrayList<?> dataList) {
		mDataList = dataList;
		return this;
	}

	public MediaLoader setDateThreshold(long dateThreshold) {
		mDateThreshold = dateThreshold;
		return this;
	}

	public MediaLoader setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	public MediaLoader setLoadMode(LoadMode loadMode) {
		this.loadMode = loadMode;
		return this;
	}

	public MediaLoader setArrayClass(Class arrayClass) {
		mArrayClass = arrayClass;
		return this;
	}

	public MediaLoader setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
		return this;
	}

	public MediaLoader setCompleteListener(CompleteListener listener) {
		this.completeListener = listener;
		return this;
	}

	public MediaLoader setBucketName(String bucketName) {
		mBucketName = bucketName;
		return this;
	}

	public MediaLoader setParentId(int parentId) {
		this.parentId = parentId;
		return this;
	}

	public void loadItems() {
		// A call made while a load runs is dropped, not queued.
		if (loading)
			return;
		else
			Logger.e(loadMode + " " + mediaType);
		// This flag is cleared in onNext, or in onError if subscribe throws, so later loadItems
		// or loadBuckets calls on this instance can run again.
		loading = true;
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> e){
				// Throwing here reaches onError, which only logs and clears loading; no listener
				// is told.
				if (mDataList == null)
					throw new NullPointerException("mDataList is null");
				if (mArrayClass == null)
					throw new NullPointerException("mArrayClass is null");
				if (loadMode == LoadMode.CONTINUE && mCursor == null)
					throw new NullPointerException("CONTINUE Mode,but mCursor is null");

				// Only INIT queries; CONTINUE reuses mCursor at the row where the last pass
				// stopped.
				if (loadMode == LoadMode.INIT) {
					Uri uri;
					String[] projection;
					String selection;
					String[] selectionArgs = null;
					String sortOrder;
					if (mediaType == MediaType.IMAGES) {
						uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						projection = new String[] {
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.TITLE,
								MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DATE_MODIFIED,
								MediaStore.Images.Media.SIZE
						};

						selection = null;
										// Single quotes are doubled to fit the SQL literal, so a
										// bucket named "Mom's" becomes 'Mom''s'.
										if (mBucketName != null && (!mBucketName.isEmpty()))
						selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + mBucketName.replace("'", "''") + "'";

						sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
								+ MediaStore.Images.Media.DATE_MODIFIED + " DESC, "
								+ MediaStore.Images.Media.DATE_ADDED + " DESC";
					}
					else if (mediaType == MediaType.VIDEOS) {
						uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						projection = new String[]{
								MediaStore.Video.Media._ID,
								MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
								MediaStore.Video.Media.DATA,
								MediaStore.Video.Media.DATE_MODIFIED
						};

						selection = null;
										if (mBucketName != null && (!mBucketName.isEmpty()))
						selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = '" + mBucketName.replace("'", "''") + "'";

						sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC, "
								+ MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
								+ MediaStore.Video.Media.DATE_ADDED + " DESC";
					}
					else {
						uri = MediaStore.Files.getContentUri("external");
						projection = new String[]{
								MediaStore.Files.FileColumns._ID,
								MediaStore.Files.FileColumns.MEDIA_TYPE,
								MediaStore.Files.FileColumns.DATA,
								MediaStore.Files.FileColumns.DATE_MODIFIED
						};
						// A parent id set by setParentId keeps the pictures and videos of that folder.
						if (parentId > -1) {
							selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
									+ "=?) AND " + MediaStore.Files.FileColumns.PARENT + " = ?";
							selectionArgs = new String[] {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
									String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), String.valueOf(parentId)};
						}
						else {
							selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
									+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
									+ " OR "
									+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
									+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
						}

						sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
								+ MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
					}

					if (limit > 0) {
						// The five-argument query call has no limit parameter, so the limit rides
						// on the sort order, e.g. "date_modified DESC, date_added DESC LIMIT 50".
						sortOrder += " LIMIT " + limit;
					}

					mCursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
					// The list is cleared only after the new cursor exists.
					if (mClearBeforeLoad)
						mDataList.clear();

					Logger.e("cursor load " + mCursor.getCount());
				}

				// Indexes are looked up by column name, and a column missing from the chosen
				// projection gives -1: TITLE and SIZE appear only in the image query, MEDIA_TYPE
				// only in the combined one, and BUCKET_DISPLAY_NAME is absent from the combined
				// one.
				int nameIndex = mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int pathIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int dateIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
				int idIndex = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int titleIndex = mCursor.getColumnIndex(MediaStore.Images.Media.TITLE);
				int videoIndex = mCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
				int sizeIndex = mCursor.getColumnIndex(MediaStore.Video.Media.SIZE);

				synchronized (lock) {
					int count = 0;
					while (mCursor.moveToNext()) {
						String path = "";
						if (pathIndex != -1)
							path = mCursor.getString(pathIndex);
						String bucket;
						// Without a bucket column the folder name comes from the path, e.g.
						// "/storage/emulated/0/DCIM/Camera/a.jpg" gives "Camera".
						if (nameIndex == -1 && path != null) {
							String[] splits = path.split("/");
							bucket = splits[splits.length - 2];
						}
						else {
							bucket = mCursor.getString(nameIndex);
						}

						// Buckets whose names hold the URL encodings of ':', '/' or '?' are
						// skipped.
						if (bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
							Logger.e("!!!! pass bucket=" + bucket);
							continue;
						}
						if (path != null && path.endsWith("gif")) {
							Logger.e("!!!! pass gif");
							continue;
						}
						// Only image rows carry a size here; a zero-byte image is skipped.
						if (sizeIndex != -1) {
							int size = mCursor.getInt(sizeIndex);
							if (size == 0) {
								Logger.e("!!!! pass size 0");
								continue;
							}
						}

						// count counts accepted rows only, and onFirstItem fires from the io
						// thread, not the main thread.
						count++;
						if (count == 1 && loadMode == LoadMode.INIT) {
							if (loadListener != null)
								loadListener.onFirstItem();
						}

						// Each pass reads at most 99 items. The cursor steps back over the 100th
						// accepted row, so a CONTINUE pass starts with it.
						if (count == 100) {
							mCursor.moveToPrevious();
							break;
						}

						long date = 0;
						String dateTag = "";
						if (dateIndex != -1) {
							date = mCursor.getLong(dateIndex);
							dateTag = Util.paserTimeToYM(date);
						}
						int id = -1;
						if (idIndex != -1)
							id = mCursor.getInt(idIndex);
						String title = "";
						if (titleIndex != -1)
							title = mCursor.getString(titleIndex);

						boolean isVideo = false;
						long duration = -1;
						int width = 0;
						int height = 0;
						int rotation = 0;
						if (videoIndex != -1) {
							int type = mCursor.getInt(videoIndex);
							// 3 is MediaStore's MEDIA_TYPE_VIDEO value in the combined query.
							isVideo = type == 3;
						}
						else {
							// With no MEDIA_TYPE column, rows are videos only in a VIDEOS query.
							if (mediaType == MediaType.VIDEOS)
								isVideo = true;
						}
						if (isVideo) {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
								mmr.setDataSource(path);
								String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								String wid = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
								String hei = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
								String sw = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
								// The duration is in milliseconds and becomes rounded seconds:
								// 2600 gives 3. A missing or unparsable value throws a
								// RuntimeException, which skips the row; finally still releases
								// the retriever on each continue.
								long durLong = Long.parseLong(dur);
								duration = Math.round(durLong / 1000f);
								if (durLong <= 0) {
									Logger.e("query video abnormal pass!");
									continue;
								}
								if (wid != null)
									width = Integer.parseInt(wid);
								if (hei != null)
									height = Integer.parseInt(hei);
								if (sw != null)
									rotation = Integer.parseInt(sw);

								Logger.e("query video : " + width + " " + height + " " + sw + " " + duration);
							}
							catch (RuntimeException ex) {
								continue;
							}
							finally {
								try {
									mmr.release();
								}
								catch (Exception ignored) {
								}
							}
						}

						// Runs under lock, so list changes from this pass do not interleave with
						// those of loadBuckets.
						addItem(path, date, dateTag, id, title, bucket, duration, width, height, rotation);
					}
				}

				// A single onNext marks the end of the pass; the value carries nothing.
				e.onNext(new Object());
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Object>() {
			@Override
			public void onSubscribe(Disposable d) {
				// onSubscribe runs on the calling thread before the io work starts, so in INIT
				// mode the cursor of an earlier pass is closed before the new query replaces it.
				if (loadMode == LoadMode.INIT && mCursor != null) {
					mCursor.close();
				}
			}

			@Override
			public void onNext(Object o) {
				Logger.e("Result : " + ((AppConfig.items != null) ? AppConfig.items.size() : "LoadComplete!!"));
				if (loadMode == LoadMode.INIT) {
					if (mCursor != null && (!mCursor.isClosed())) {
						// The INIT cursor holds every matching row; with fewer than 100 in total,
						// e.g. 80, no further page can exist, so the cursor is dropped and hasMore
						// returns false.
						if (mCursor.getCount() < 100) {
							mCursor.close();
							mCursor = null;
						}
					}
				}
				else {
					if (mCursor != null && (!mCursor.isClosed())) {
						// A CONTINUE pass that ended on or past the last row has nothing left, so
						// the cursor is closed and cleared.
						if (mCursor.isLast()) {
							mCursor.close();
							mCursor = null;
						}

						if (mCursor != null && mCursor.isAfterLast()) {
							mCursor.close();
							mCursor = null;
						}
					}
				}

				// The listener runs before loading is cleared, so a loadItems call made inside
				// onLoadFinished is dropped.
				if (loadListener != null)
					loadListener.onLoadFinished();
				// loading is reset here and in onError.
				loading = false;
			}

			@Override
			public void onError(Throwable e) {
				// Failures are only logged; no listener is called, and in CONTINUE mode mCursor
				// stays open.
				Logger.e("Error : " + e.getLocalizedMessage());
				loading = false;
			}

			@Override
			public void onComplete() {

			}
		});
	}

	/**
	 * Lists folders rather than items: each grouped query row is one bucket with its item count.
	 * It shares the loading flag with loadItems and signals completeListener instead of
	 * loadListener.
	 */
	public void loadBuckets() {
		if (loading)
			return;
		else
			loading = true;

		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> e) {
				if (mDataList == null)
					throw new NullPointerException("mDataList is null");
				if (mArrayClass == null)
					throw new NullPointerException("mArrayClass is null");

				Uri uri;
				String[] projection;
				String selection;
				String sortOrder;

				if (mediaType == MediaType.IMAGES) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					projection = new String[]{
							"DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
							MediaStore.Images.Media.DATA,
							"count(" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ")"
					};
					// The selection closes the parenthesis the provider puts around it and opens a
					// GROUP BY, giving "WHERE (bucket_display_name IS NOT NULL) GROUP BY
					// (bucket_display_name)"; the count column then holds each bucket's item
					// count.
					selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
					sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
							+ MediaStore.Images.Media.DATE_MODIFIED + " DESC, "
							+ MediaStore.Images.Media.DATE_ADDED + " DESC";
				}
				else if (mediaType == MediaType.VIDEOS) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					projection = new String[]{
							"DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
							MediaStore.Images.Media.DATA,
							"count(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ")"
					};
					selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
					sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC, "
							+ MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
							+ MediaStore.Video.Media.DATE_ADDED + " DESC";
				}
				else {
					uri = MediaStore.Files.getContentUri("external");
					// The combined query groups by parent folder id instead of bucket name.
					projection = new String[] {
							"DISTINCT " + MediaStore.Files.FileColumns.PARENT,
							MediaStore.Video.Media.DATA,
							"count(" + MediaStore.Files.FileColumns.PARENT + ")"
					};
					selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
							+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
							+ " OR "
							+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
							+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
							+ " AND " + MediaStore.Files.FileColumns.PARENT + " IS NOT NULL) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
					sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
							+ MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
				}

				Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, null, sortOrder);
				if (mClearBeforeLoad)
					mDataList.clear();

				Logger.e("cursor load " + cursor.getCount());
				// The combined query has no bucket name column, so its bucket comes from the
				// path's folder as in loadItems.
				int nameBucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int firstPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int parentIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);

				synchronized (lock) {
					int totalSize = 0;
					int count = 0;
					while (cursor.moveToNext()) {
						String path = cursor.getString(firstPathIndex);
						String bucket;
						if (nameBucketIndex == -1) {
							String[] splits = path.split("/");
							bucket = splits[splits.length - 2];
						}
						else {
							bucket = cursor.getString(nameBucketIndex);
						}
						if (bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
							Logger.e("!!!! pass bucket=" + bucket);
							continue;
						}
						int parent = -1;
						if (parentIndex != -1) {
							parent = cursor.getInt(parentIndex);
						}
						int size = 0;
						// Column 2 is the count(...) column of the projection; null counts as 0.
						if (!cursor.isNull(2)) {
							size = cursor.getInt(2);
						}
						if (mArrayClass == ImageSaveInfo.class) {
							// The first row also adds the "All Photos" entry, with quality -1 and
							// that row's path; count only tracks whether it was added.
							if (count == 0) {
								ImageSaveInfo info = new ImageSaveInfo();
								info.quality = -1;
								info.setName(allPhotosName);
								info.setSavePath(path);
								mDataList.add(info);

								count++;
							}

							// The size is added to the total before the gif check, so a skipped
							// one-item gif bucket still counts in All Photos.
							totalSize += size;
							count++;

							if (size == 1) {
								if (path != null && path.endsWith("gif")) {
									Logger.e("!!!! pass gif");
									continue;
								}
							}

							ImageSaveInfo info = new ImageSaveInfo();
							// quality carries the parent folder id, or -1 when no parent column is
							// found.
							info.quality = parent;
							info.setName(bucket);
							info.setSavePath(path);
							info.setSize(size);
							mDataList.add(info);
						}
						Logger.e(mDataList.size() + " / " + path + " " + bucket);
					}

					if (mArrayClass == ImageSaveInfo.class) {
						// With buckets Camera of 10 and Screenshots of 5 the list becomes All
						// Photos 15, Camera 10, Screenshots 5.
						if (mDataList.size() > 1) {
							ImageSaveInfo info = (ImageSaveInfo) mDataList.get(0);
							info.setSize(totalSize);
						}
					}
				}

				if (cursor != null) {
					cursor.close();
				}

				e.onNext(new Object());
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Object>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(Object o) {
				if (completeListener != null)
					completeListener.onComplete();
				// completeListener runs on the main thread before loading is cleared.
				loading = false;
			}

			@Override
			public void onError(Throwable e) {
				Logger.e("Error : " + e.getLocalizedMessage());
				loading = false;
			}

			@Override
			public void onComplete() {

			}
		});
	}

	/**
	 * True only while an open cursor has rows past its current position; after a small INIT pass
	 * or release it is false.
	 */
	public boolean hasMore() {
		if (mCursor != null) {
			if ((!mCursor.isClosed()) && (!mCursor.isLast()) && (!mCursor.isAfterLast())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one list entry from a cursor row according to mArrayClass; any class other than
	 * AlbumItem and FilterOption adds nothing.
	 */
	private void addItem(String path, long date, String dateTag, int id, String title, String bucket, long duration, int width, int height, int rotation) {
		if (mArrayClass == AlbumItem.class) {
			AlbumItem item = new AlbumItem(id);
			item.path = path;
			item.signatureKey = String.valueOf(date);
			item.setTag(dateTag);
			item.position = id;
			item.title = title;
			item.label = bucket;
			try {
				// DATE_MODIFIED is in seconds, so the threshold must be too; with threshold 1000 a
				// date of 1500 gets the badge.
				if (mDateThreshold > 0 && Long.parseLong(item.signatureKey) > mDateThreshold) {
					if(AppConfig.items != null) {
					}
					item.showNewBadge = true;
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Only rows read as videos with metadata have a duration above -1, so only they get
			// size and rotation.
			if (duration > -1) {
				item.duration = duration;
				item.width = width;
				item.height = height;
				item.rotation = rotation;
			}

			mDataList.add(item);
		}
		else if (mArrayClass == FilterOption.class) {
			// FilterOption reuses fields: index holds the media id, title the path and value the
			// date.
			FilterOption filter = new FilterOption();
			filter.index = id;
			filter.title = path;
			filter.value = String.valueOf(date);
			mDataList.add(filter);
		}
	}

	/**
	 * Drops the listener and context and closes the cursor without nulling it, so hasMore returns
	 * false; a later INIT load fails on the null context and only reaches onError.
	 */
	public void release() {
		loadListener = null;
		mContext = null;
		if (mCursor != null)
			mCursor.close();
	}

	/**
	 * onFirstItem is called on the io thread and onLoadFinished on the main thread.
	 */
	public interface LoadListener {
		void onFirstItem();

		void onLoadFinished();
	}

	public interface CompleteListener {
		void onComplete();
	}

	/**
	 * INIT runs a new query; CONTINUE reads the next page from the kept cursor and needs an
	 * earlier INIT.
	 */
	public enum LoadMode {
		INIT,
		CONTINUE
	}

	public enum MediaType {
		IMAGES,
		VIDEOS,
		IMAGE_AND_VIDEO
	}
}
