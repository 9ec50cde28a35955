/*
 * Launches external screens for the app's help web page, its store listing and a plain-text share
 * message, all started from one activity held through a weak reference. Help and Rate skip the
 * launch when that activity has been collected, so holding a ShareRate does not keep a finished
 * activity alive. Rate first tries the store's market scheme and falls back to the web store page
 * when no app handles it.
 */
package com.elvitor.arduinobluetooth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class ShareRate {

    private final WeakReference<AppCompatActivity> reference;

    public ShareRate(AppCompatActivity activity) {
        reference = new WeakReference<>(activity);
    }

    public void Help() {
        final Uri mUri = Uri.parse("https://arduinobluetooth.example/home");
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        // NO_HISTORY keeps the launched activity out of the history once the user leaves it.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            if (reference.get() != null)
                reference.get().startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void Rate() {
        final Uri mUri = Uri.parse("market://details?id=com.example.arduinobluetooth");
        final Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            if (reference.get() != null)
                reference.get().startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the market scheme; the same listing is then
            // opened as a web address.
            e.printStackTrace();
            if (reference.get() != null)
                reference.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/details?id=com.example.arduinobluetooth")));
        }
    }

    public void Share() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The message joins the download text, the store link, the "for more" text and the
            // home page link, one per line. Any exception while building or starting it is printed
            // and otherwise ignored.
            i.putExtra(Intent.EXTRA_SUBJECT, reference.get().getString(R.string.app_name));
            String sAux = reference.get().getString(R.string.download_arduino_bluetooth);
            sAux = sAux + "\nhttps://play.google.com/store/apps/details?id=com.example.arduinobluetooth\n" + reference.get().getString(R.string.for_more) + "\nhttps://arduinobluetooth.example/home\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            if (reference.get() != null)
                reference.get().startActivity(Intent.createChooser(i, "Share using:"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
