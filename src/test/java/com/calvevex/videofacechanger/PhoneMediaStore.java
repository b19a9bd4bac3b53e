package com.calvevex.videofacechanger;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The phone's part, like Phone.java: MediaStore.Images.Media.getBitmap decodes the picture that the Uri
 * names, as a phone does. Registered for every test and the launcher in robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class PhoneMediaStore {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
