/*
 * Builds a rating dialog from the dialog_feedback layout: a rating bar, a comment field and a text
 * that describes the chosen number of stars. The bar starts at the rating saved in the app
 * settings; changes the user makes update the description and, at five stars, hand off to the
 * store. The OK button saves the rounded rating under store_user_rating and opens a chooser for an
 * email with the rating in its subject and the comment as its body.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;
import com.zalvotec.analytics.A;

/**
 * The rating dialog of the drawer, on the layout of the settings' rating preference
 * (dialogs/Feedback) and with its rules: five stars open the store page (and close the dialog
 * when no comment was typed); OK stores the rating and mails the comment.
 */
public class DialogFeedbackFragment extends DialogFragment {

	public static void show(BaseActivity<?, ?, ?> activity) {
		new DialogFeedbackFragment().show(activity.getSupportFragmentManager(), "feedback");
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		A.sendBehaviorEvent("review", "opened dialog");
		final Context context = getActivity();
		final SharedPreferences settings = AH.getSettings(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null);
		final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating);
		final EditText comment = (EditText)view.findViewById(R.id.comment);
		final TextView ratingDescription = (TextView)view.findViewById(R.id.rating_description);
		final String[] descs = context.getResources().getStringArray(R.array.review_rating_description);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Changes made by code, such as the setRating call below, are skipped, so opening
				// the dialog never opens the store or dismisses it.
				if (!fromUser)
					return;
				A.sendBehaviorEvent("review", "set rating to " + rating);
				// Rounds the float rating, e.g. 4.5 gives 5 and 0.4 gives 0; a 0 leaves the
				// description unchanged, since descs is indexed from one star.
				int ratingInt = Math.round(rating);
				if (ratingInt >= 1 && ratingInt <= 5)
					ratingDescription.setText(descs[ratingInt - 1]);
				if (ratingInt >= 5) {
					try {
						// Any Throwable from this call is caught and its message passed to AH.msg.
						MarketHelper.launchMarketUrl(context, context.getApplicationInfo().packageName);
					} catch (Throwable e) { AH.msg(context, e.getMessage()); }
					// With an empty comment the five-star rating is saved and the dialog closes at
					// once; when text has been typed, the dialog stays open so OK can still send
					// it.
					if (comment.getText().length() == 0) {
						settings.edit().putInt("store_user_rating", ratingInt).apply();
						dismiss();
					}
				}
			}
		});
		// 0 when no rating has been stored.
		ratingBar.setRating(settings.getInt("store_user_rating", 0));

		return new AlertDialog.Builder(context)
				.setTitle(R.string.sett_feedback_title)
				.setView(view)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						A.sendBehaviorEvent("review", "submitted");
						// The rating is stored even when it is 0 or the comment is empty; e.g.
						// three stars gives the subject ending (3/5).
						int rating = Math.round(ratingBar.getRating());
						settings.edit().putInt("store_user_rating", rating).apply();
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@app.example" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Review) + ": " + getString(R.string.app_title) + " (" + rating + "/5)");
						emailIntent.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
						try {
							context.startActivity(Intent.createChooser(emailIntent, getString(R.string.Send_Email)));
						} catch (Throwable e) { AH.msg(context, e.getMessage()); }
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { A.sendBehaviorEvent("review", "cancelled"); }
				})
				.create();
	}
}
