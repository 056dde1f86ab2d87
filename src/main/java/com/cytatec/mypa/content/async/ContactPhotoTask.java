/*
 * Fetches one contact's photo bitmap through ContactActions and passes it to the callback given at
 * construction.
 */
package com.cytatec.mypa.content.async;

import android.content.Context;
import android.graphics.Bitmap;

import com.cytatec.mypa.util.ContactActions;

import egle.android.util.CallbackAsyncTask;

/**
 * ContactPhotoTask : Loads a contact's photo in the background
 */
public class ContactPhotoTask extends CallbackAsyncTask<Bitmap> {

    private Long contactId;
    private Context context;

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadPhoto(params);
    }

    public ContactPhotoTask(long contactId, Context context, ResultCallback<Bitmap> onPostExecute) {
        super(onPostExecute);
        this.contactId = contactId;
        this.context = context;
    }

    /**
     * Yields null if the task is already cancelled; otherwise it returns whatever ContactActions
     * gives for this id and context.
     */
    protected Bitmap loadPhoto(Void... params){
        return super.isCancelled()?null:ContactActions.loadContactPhoto(this.contactId, this.context);
    }
}
