/*
 * Shows a preference row with a rating bar and label, backed by the "store_user_rating" int, and
 * opens a review dialog when either is tapped. In the dialog a star rating shows its description;
 * a rounded rating of five opens the store page through MarketHelper, and if no comment was typed,
 * saves the rating and closes. Confirming the dialog saves the rating and opens an email chooser
 * with the comment. buttonRatingBar comes from onBindView and dialogView from onBindDialogView,
 * and both are reused in the dialog callbacks, so the row must be bound before the dialog and the
 * dialog bound before it closes.
 */
package com.solvelin.walls.DirectVideoWallpaper.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.analytics.A;

public class Feedback extends DialogPreference {

    /**
     * Kept from onBindDialogView so onDialogClosed can read the rating and comment views after the
     * dialog is gone.
     */
    View dialogView;
    /**
     * The row's rating bar, updated from inside the dialog so the row shows what the user chose.
     */
    RatingBar buttonRatingBar;

    public Feedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_feedback);
    }

    @Override
    protected void onBindView(View view) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        buttonRatingBar = view.findViewById(R.id.rating);
        TextView label =  view.findViewById(R.id.label);

        // A default of 0 leaves the bar empty when no rating has been stored.
        buttonRatingBar.setRating(settings.getInt("store_user_rating", 0));
        buttonRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only a touch by the user opens the dialog, not a rating set in code.
                if (fromUser)
                    showDialog(null);
            }
        });
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { showDialog(null); }
        });

        super.onBindView(view);
    }

    @Override
    protected void onBindDialogView(View view) {
        A.sendBehaviorEvent("review", "opened dialog");
        dialogView = view;

        Resources res = getContext().getResources();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        RatingBar ratingBar =  dialogView.findViewById(R.id.rating);
        final EditText comment = dialogView.findViewById(R.id.comment);
        final TextView ratingDescription =  dialogView.findViewById(R.id.rating_description);
        final String[] descs = res.getStringArray(R.array.review_rating_description);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // This check also keeps the setRating call further down, which runs after this
                // listener is attached, from launching the store or dismissing the dialog.
                if (fromUser) {
                    A.sendBehaviorEvent("review", "set rating to " + ratingBar.getRating());
                    // Stars map to a zero-based index, for example 3.0 stars gives 3 - 1 = 2 and
                    // descs[2]; zero stars gives -1 and the text is left unchanged.
                    int ratingIndex = Math.round(ratingBar.getRating()) - 1;
                    if (ratingIndex >= 0 && ratingIndex <= 4)
                        ratingDescription.setText(descs[ratingIndex]);

                    int ratingInt = Math.round(rating);
                    // Math.round rounds halves up, so 4.5 stars also counts as 5 here.
                    if (ratingInt >= 5) {
					    try {
						    MarketHelper.launchMarketUrl(getContext(), getContext().getApplicationInfo().packageName);
				    } catch (Throwable e) {
						        Toast.makeText( getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					    }
                        // With a comment typed, the dialog stays open so the user can send it.
                        // Dismissing without a button reaches onDialogClosed with false, so the
                        // rating is saved here instead.
                        if (comment.getText().length() == 0) {
                            settings.edit().putInt("store_user_rating", ratingInt).commit();
                            buttonRatingBar.setRating(ratingBar.getRating());
                            getDialog().dismiss();
                        }
                    }
                }
            }
        });
        // Loads the stored rating into the dialog bar; because the change is not from the user,
        // the listener above ignores it.
        ratingBar.setRating(settings.getInt("store_user_rating", 0));

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The rating is rounded and stored before the email is built, so it is kept even if no
        // email app can be started.
        if (positiveResult) {
            A.sendBehaviorEvent("review", "submitted");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            RatingBar ratingBar = dialogView.findViewById(R.id.rating);
            EditText comment = dialogView.findViewById(R.id.comment);
            Resources res = getContext().getResources();
            try {
                int rating = Math.round(ratingBar.getRating());
                settings.edit().putInt("store_user_rating", rating).commit();

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
                // The subject carries the rounded rating, for example 4 stars gives "(4/5)" after
                // the app title.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.Review) + ": " + res.getString(R.string.app_title) + " (" + rating + "/5)");
                emailIntent.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
                getContext().startActivity(Intent.createChooser(emailIntent, res.getString(R.string.Send_Email)));
            } catch (Throwable e) {
                Toast.makeText(getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // This runs whether or not the email could be sent, so the row always mirrors the
            // confirmed dialog rating.
            buttonRatingBar.setRating(ratingBar.getRating());
        } else
            A.sendBehaviorEvent("review", "cancelled");

        super.onDialogClosed(positiveResult);
    }
}
