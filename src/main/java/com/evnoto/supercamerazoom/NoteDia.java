/*
 * A rating dialog without a title bar: both buttons close it, and the rate button first sends an
 * ACTION_VIEW for this app's store page. The activity passed in launches that intent and supplies
 * the package name, while the context only backs the dialog window.
 */
package com.evnoto.supercamerazoom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks for a rating. Rate opens the store page of this app when something resolves it; both
 * buttons close the dialog.
 */
public class NoteDia extends Dialog
{
    private final Activity activity;

    public NoteDia(Activity activity, Context ctx)
    {
        super(ctx);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView; the platform refuses it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_dia);
        findViewById(R.id.noteRate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The market URI carries the activity's own package name, so the page opened
                // always belongs to the app that is running.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + activity.getPackageName()));

                // When nothing resolves the intent, startActivity would throw
                // ActivityNotFoundException; this check skips the launch, and the dialog still
                // closes below.
                if (goToMarket.resolveActivity(activity.getPackageManager()) != null)
                    activity.startActivity(goToMarket);
                dismiss();
            }
        });
        findViewById(R.id.noteLater).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
