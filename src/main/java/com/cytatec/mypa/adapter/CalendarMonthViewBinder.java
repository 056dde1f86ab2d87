/*
 * Binds month header rows. newView caches a title and a parallax image view in a holder on the
 * tag. bindView sets the "MMMM yyyy" title from the row's start time and loads the matching month
 * picture. MonthBitmapTask decodes that picture off the main thread, scaling it down with
 * decodeSampledBitmap and calculateInSampleSize to about the view's size, then posts it to the
 * view. Before each new load, the previous bitmap is recycled and cleared to free its memory.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.cytatec.mypa.R;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.FormatUtils;

import java.lang.ref.WeakReference;

public class CalendarMonthViewBinder {

    public View newView(LayoutInflater inflater, final Cursor c, ViewGroup root) {
            View view = inflater.inflate(R.layout.item_list_calendar_month, root, false);
        MonthViewHolder holder = new MonthViewHolder();

        holder.monthText = (TextView) view.findViewById(R.id.calendar_month_text);
        holder.monthImage = (PEWImageView) view.findViewById(R.id.calendar_month_image);

        view.setTag(holder);
        return view;
    }

    public View bindView(final View view, final Context context, final Cursor cursor) {
        final MonthViewHolder holder = (MonthViewHolder) view.getTag();

        // Only the start column is read; this row needs no other event data.
        Long eventStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
        holder.monthText.setText(FormatUtils.formatWithPattern("MMMM yyyy", eventStart));
        if (holder.monthImage != null) {
            // Assumes any drawable on the image is a BitmapDrawable, as setImageBitmap leaves it;
            // another drawable type would throw ClassCastException here.
            if (holder.monthImage.getDrawable() != null && ((BitmapDrawable) holder.monthImage.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) holder.monthImage.getDrawable()).getBitmap().recycle();
            }
        }
        // Cleared right after recycling, so the view never draws the recycled bitmap.
        holder.monthImage.setImageBitmap(null);
        // Asks the runtime to collect now, before the next month's bitmap is decoded.
        System.gc();
        // The cases match the month numbers "1" to "12"; any other text only logs "No month!" and
        // leaves the image empty.
        switch (FormatUtils.formatWithPattern("M", eventStart)) {
            case "1":
                loadMonthImage(R.mipmap.calendar_january, holder.monthImage, context);
                break;
            case "2":
                loadMonthImage(R.mipmap.calendar_february, holder.monthImage, context);
                break;
            case "3":
                loadMonthImage(R.mipmap.calendar_march, holder.monthImage, context);
                break;
            case "4":
                loadMonthImage(R.mipmap.calendar_april, holder.monthImage, context);
                break;
            case "5":
                loadMonthImage(R.mipmap.calendar_may, holder.monthImage, context);
                break;
            case "6":
                loadMonthImage(R.mipmap.calendar_june, holder.monthImage, context);
                break;
            case "7":
                loadMonthImage(R.mipmap.calendar_july, holder.monthImage, context);
                break;
            case "8":
                loadMonthImage(R.mipmap.calendar_august, holder.monthImage, context);
                break;
            case "9":
                loadMonthImage(R.mipmap.calendar_september, holder.monthImage, context);
                break;
            case "10":
                loadMonthImage(R.mipmap.calendar_october, holder.monthImage, context);
                break;
            case "11":
                loadMonthImage(R.mipmap.calendar_november, holder.monthImage, context);
                break;
            case "12":
                loadMonthImage(R.mipmap.calendar_december, holder.monthImage, context);
                break;
            default:
                AnalyticsHelper.logMessage(context, "No month!");
        }
        return view;
    }

    /**
     * Starts one decode per call; the view is filled when the task posts its result.
     */
    public void loadMonthImage(int resId, ImageView monthImage, Context context) {
        MonthBitmapTask task = new MonthBitmapTask(monthImage, context);
        // The parameter order is resId, height, width, which is how decodeInBackground reads them.
        // Before layout both sizes are 0; the row then asks for the screen's width, which it spans,
        // and with a height of 0 that width alone sets the sample size.
        int width = monthImage.getWidth() > 0 ? monthImage.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        task.execute(resId, monthImage.getHeight(), width);
    }

    /**
     * Decodes a month resource on a background thread and posts it to the image on the main
     * thread. The view is held weakly so a pending task does not keep a discarded row alive; if
     * the view is gone, the bitmap is dropped.
     */
    class MonthBitmapTask extends AsyncTask<Integer, Integer, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private Context context;
        private int resId = 0;
        private int reqHeight = 0;
        private int reqWidth = 0;

        public MonthBitmapTask(ImageView monthImage, Context context) {
            imageViewRef = new WeakReference<>(monthImage);
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return decodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setBitmapOnView(result);
        }

        /**
         * params must hold resId, height and width in that order, as loadMonthImage passes them.
         */
        protected Bitmap decodeInBackground(Integer... params) {
            resId = params[0];
            reqHeight = params[1];
            reqWidth = params[2];
            return decodeSampledBitmap(context.getResources(), resId, reqHeight, reqWidth);
        }

        /**
         * A null decode result leaves the view untouched, which after bindView means empty.
         */
        protected void setBitmapOnView(Bitmap result) {
            if (imageViewRef != null && result != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Decodes twice: the first pass, with inJustDecodeBounds, only fills outWidth and outHeight,
     * which set the sample size; the second pass decodes the pixels at that reduced scale.
     */
    public static Bitmap decodeSampledBitmap(Resources resources,
                                             int resId,
                                             int reqHeight,
                                             int reqWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        // calculateInSampleSize takes width before height, the reverse of this method's parameter
        // order.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    // Largest power of two that keeps both halved dimensions above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x2000 image with reqWidth 1080 and reqHeight 0 halves to 2000 and 1000.
        // Since 1000>0 and 2000>1080 the sample size doubles to 2; then 1000>1080 fails, so 2 is
        // returned and the image decodes at 2000x1000. An image already within both sizes stays at
        // 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Holder stored in each month row's tag.
     */
    private class MonthViewHolder {
        TextView monthText;
        PEWImageView monthImage;

    }
}
