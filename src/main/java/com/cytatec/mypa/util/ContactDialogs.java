/*
 * Builds and shows the app's contact-related AlertDialogs, then hands the user's choice to a data
 * store, an outside app or a caller-supplied callback. Each static method inflates or builds its
 * own view and wires click listeners that capture the final Activity or Context before showing the
 * dialog, so nothing is kept between calls. The share, create-entity and plain dialogs report
 * through ResultCallback. The phone and email choosers pick a warning toast, an immediate action
 * or a list of buttons, depending on how many entries the contact has. authorize runs an OAuth
 * sign-in inside a WebView and reports through OAuthCallbackListener.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;

import java.util.List;

/**
 * Holds only static helpers and two callback interfaces and has no fields, so each dialog's state
 * lives in the variables its listeners capture.
 */
public class ContactDialogs {

	/**
	 * Shows the view with a single accept button and no callback, so pressing it only closes the
	 * dialog.
	 */
	public static void showDialog(final Activity activity, final View view){
		showDialogWithCallback(activity, view, null);
	}

	/**
	 * The accept button dismisses the dialog first and then reports 0 when a callback is given.
	 * There is no cancel button, so closing the dialog any other way reports nothing.
	 */
	public static void showDialogWithCallback(final Activity activity, final View view, final ResultCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton(activity.getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callback != null) {
					callback.onResult(0l);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each of the four share targets in dialog_share reports its own code to the callback: 0 for a
	 * completed invite on share_facebook, 1 for share_twitter, 2 for share_whatsapp and 3 for
	 * share_email. The target listeners do not dismiss the dialog; only the cancel button does.
	 */
	public static void showShareDialog(final Activity activity, LayoutInflater inflater, final ResultCallback callback) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = inflater.inflate(R.layout.dialog_share, null);

		view.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the invite dialog cannot be shown, the click does nothing and no code is
				// reported.
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
							.setPreviewImageUrl("https://app.example/assets/logo.png").build();
					AppInviteDialog dialog = new AppInviteDialog(activity);
					CallbackManager callbackManager = CallbackManager.Factory.create();
					// Only a successful invite reaches the caller's callback; cancel and error
					// outcomes are logged and go no further.
					dialog.registerCallback(callbackManager, new FacebookCallback() {

						@Override
						public void onSuccess(Object o) {
							// The generic callback delivers an Object, so it is cast to the invite
							// result before it is handled.
							onSuccessResult((AppInviteDialog.Result) o);
						}

						public void onSuccessResult(AppInviteDialog.Result result) {
							Log.i("Facebook Invitation", "MainACtivity, InviteCallback - SUCCESS!");
							if(callback != null){
								callback.onResult(0);
							}
						}

						@Override
						public void onCancel() {
							Log.i("Facebook Invitation", "MainACtivity, InviteCallback - CANCEL!");
						}

						@Override
						public void onError(FacebookException error) {
							Log.e("Facebook Invitation", "MainACtivity, InviteCallback - ERROR! " + error.getMessage());
						}
					});
					dialog.show(content);
				}
			}
		});
		view.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tweet text is share_text formatted with the app_store_link string, then
				// URL-encoded so it can sit in the text query parameter.
				String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s",
						StringUtil.urlEncode(String.format(activity.getString(R.string.share_text), activity.getString(R.string.app_store_link))));
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

				// Narrow down to official Twitter app, if available:
				List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(intent, 0);
				// Each matching activity whose package name starts with com.twitter, ignoring
				// case, pins the intent to that package, so with several matches the last one
				// wins. With none, the intent stays open to any handler of the URL.
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
						intent.setPackage(info.activityInfo.packageName);
					}
				}
				activity.startActivity(intent);
				if(callback != null){
					callback.onResult(1);
				}
			}
		});
		view.findViewById(R.id.share_whatsapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same formatted share text as text/plain through ACTION_SEND, pinned to
				// the com.whatsapp package. resolveActivity is checked first, so a missing app
				// shows a toast instead of starting the intent.
				Intent whatsappIntent = new Intent();
				whatsappIntent.setAction(Intent.ACTION_SEND);
				whatsappIntent.putExtra(Intent.EXTRA_TEXT,
						String.format(activity.getString(R.string.share_text), activity.getString(R.string.app_store_link)));
				whatsappIntent.setType("text/plain");
				whatsappIntent.setPackage("com.whatsapp");
				if (whatsappIntent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(whatsappIntent);
				} else {
					Toast.makeText(activity, activity.getString(R.string.no_whatsapp_app_installed), Toast.LENGTH_LONG).show();
				}
				if(callback != null){
					callback.onResult(2);
				}
			}
		});
		view.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes null as the address, share_title as the subject and the same formatted
				// share text as the body used by the other targets.
				ContactActions.sendEmail(activity, null, activity.getString(R.string.share_title),
						String.format(activity.getString(R.string.share_text), activity.getString(R.string.app_store_link)), false);
				if(callback != null){
					callback.onResult(3);
				}
			}
		});

		builder.setView(view);
		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for a name and stores it as a new contact of type 2 in the group returned by
	 * getOrCreateMypaGroupId. When entityId is given, that existing contact is linked to the new
	 * one through addOrganizationLink; EntityLinkDialogs.showLinkDialog uses this to attach a
	 * newly made organization. The callback receives the new contact id.
	 */
	public static void showCreateEntityDialog(final Context context, LayoutInflater inflater, final Long entityId,
											  final ResultCallback callback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.contact_detail_create_entity));
		View view = inflater.inflate(R.layout.dialog_new_contact, null);
		final EditText nameField = (EditText) view.findViewById(R.id.contact_name);
		dialogBuilder.setView(view);
		dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactDataStore dataStore = new ContactDataStore(context);

				Contact entity = new Contact(nameField.getText().toString(), null, null, null, dataStore.getOrCreateMypaGroupId());
				entity.setContactType(2);

				// A null id means the insert produced no contact, and then analytics, linking and
				// the callback are all skipped.
				Long entityContactId = dataStore.insertContact(entity);

				if (entityContactId != null) {
					AnalyticsHelper.getMixpanel(context).track("Entity creation manual", null);

					// The link needs the new id, so it can only be made after the insert succeeds.
					if(entityId != null){
						dataStore.addOrganizationLink(entityId, entityContactId);
					}

					if(callback != null){
						callback.onResult(entityContactId);
					}
				}
			}
		});
		dialogBuilder.create().show();
	}
	/**
	 * Uses the same layout as showCreateEntityDialog, but hands the typed name to
	 * ContactActions.insertContact with null for its second and third arguments, and it takes no
	 * callback.
	 */
	public static void showNewContactDialog(final Context context, LayoutInflater inflater) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.contact_detail_create_contact));
		View view = inflater.inflate(R.layout.dialog_new_contact, null);
		final EditText nameField = (EditText) view.findViewById(R.id.contact_name);
		dialogBuilder.setView(view);
		dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactActions.insertContact(context, null, null,
						nameField.getText().toString());
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * Chooses by phone count. With no phones it shows a warning toast, with exactly one it queues
	 * a pending call through CallPoolDao straight away, and with two or more it opens a list
	 * holding one button per phone.
	 */
	public static void showPhoneChooser(final Activity activity, final Contact contact) {
		if (contact.getPhones().isEmpty()) {
            // A RuntimeException from the toast library is caught and passed to
            // AnalyticsHelper.logError, so a warning that fails to show does not propagate to the
            // caller.
            try {
			    com.github.johnpersano.supertoasts.SuperToast.create(
				    activity,
				    activity.getString(R.string.contact_detail_new_pending_call_warning),
				    com.github.johnpersano.supertoasts.SuperToast.Duration.LONG,
				    com.github.johnpersano.supertoasts.util.Style.getStyle(
					    com.github.johnpersano.supertoasts.util.Style.ORANGE,
					    com.github.johnpersano.supertoasts.SuperToast.Animations.FLYIN)
			    ).show();
            } catch (RuntimeException e) {
                AnalyticsHelper.logError(activity, e);
            }
		} else if (contact.getPhones().size() == 1) {
			// The normalized number is queued, while the list below shows each phone's raw number
			// as the button label.
			new CallPoolDao(activity).addPendingCall(contact.getPhones().iterator().next().getNormalizedNumber(), contact, activity);
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_pending_call, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			// The dialog is created before the buttons are wired, so each listener can capture it
			// and dismiss it after queuing its call.
			final AlertDialog dialog = builder.create();

			View dismiss = view.findViewById(R.id.dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			LinearLayout phoneList = (LinearLayout) view.findViewById(R.id.phone_list);
			// Each row is its own inflated item_list_dialog, and the final loop variable gives
			// each listener its own phone.
			for (final Phone phone : contact.getPhones()) {
				View phoneView = inflater.inflate(R.layout.item_list_dialog, null);
				Button button = (Button)phoneView.findViewById(R.id.item_list_dialog_button);
				button.setText(phone.getNumber());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new CallPoolDao(activity).addPendingCall(phone.getNormalizedNumber(), contact, activity);
						dialog.dismiss();
					}
				});
				phoneList.addView(phoneView);
			}

			dialog.show();
		}
	}

	/**
	 * Applies the same three-way choice as showPhoneChooser to emails: a warning when there are
	 * none, ContactActions.sendEmail with true for exactly one, and a button list for several.
	 */
	public static void showEmailChooser(final Activity activity, final Contact contact) {
		if (contact.getEmails().isEmpty()) {
            try {
                com.github.johnpersano.supertoasts.SuperToast.create(
                        activity,
                        activity.getString(R.string.contact_detail_new_followup_email_warning),
                        com.github.johnpersano.supertoasts.SuperToast.Duration.LONG,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(
                                com.github.johnpersano.supertoasts.util.Style.ORANGE,
                                com.github.johnpersano.supertoasts.SuperToast.Animations.FLYIN)
                ).show();
            } catch (RuntimeException e) {
                AnalyticsHelper.logError(activity, e);
            }
		} else if (contact.getEmails().size() == 1) {
			ContactActions.sendEmail(activity, contact.getEmails().iterator().next().getAddress(), true);
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_followup_email, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			final AlertDialog dialog = builder.create();

			View dismiss = view.findViewById(R.id.dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			LinearLayout emailList = (LinearLayout) view.findViewById(R.id.email_list);
			for (final Email email : contact.getEmails()) {
				View emailView = inflater.inflate(R.layout.item_list_dialog, null);
				Button button = (Button)emailView.findViewById(R.id.item_list_dialog_button);
				button.setText(email.getAddress());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactActions.sendEmail(activity, email.getAddress(), true);
						dialog.dismiss();
					}
				});
				emailList.addView(emailView);
			}

			dialog.show();
		}
	}

	/**
	 * Repeats the pattern for scheduling. A single email goes straight to
	 * ContactActions.scheduleMeeting, several give a dialog_try2schedule_email list, and none
	 * gives its own warning.
	 */
	public static void showScheduleEmailChooser(final Activity activity, final Contact contact) {
		if (contact.getEmails().isEmpty()) {
            try {
                com.github.johnpersano.supertoasts.SuperToast.create(
                        activity,
                        activity.getString(R.string.contact_detail_new_try2schedule_meeting_warning),
                        com.github.johnpersano.supertoasts.SuperToast.Duration.LONG,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(
                                com.github.johnpersano.supertoasts.util.Style.ORANGE,
                                com.github.johnpersano.supertoasts.SuperToast.Animations.FLYIN)
                ).show();
            } catch (RuntimeException e) {
                AnalyticsHelper.logError(activity, e);
            }
		} else if (contact.getEmails().size() == 1) {
			ContactActions.scheduleMeeting(activity, contact, contact.getEmails().iterator().next().getAddress());
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_try2schedule_email, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			final AlertDialog dialog = builder.create();

			View dismiss = view.findViewById(R.id.dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			LinearLayout emailList = (LinearLayout) view.findViewById(R.id.email_list);
			for (final Email email : contact.getEmails()) {
				View emailView = inflater.inflate(R.layout.item_list_dialog, null);
				Button button = (Button)emailView.findViewById(R.id.item_list_dialog_button);
				button.setText(email.getAddress());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactActions.scheduleMeeting(activity, contact, email.getAddress());
						dialog.dismiss();
					}
				});
				emailList.addView(emailView);
			}

			dialog.show();
		}
	}



    /**
     * Runs a sign-in with the OAuth provider chosen from the email address inside a WebView
     * dialog. The flow ends with the token, no-refresh-token or error result from
     * provider.requestToken. It also ends with onCancelled when the redirect lacks a code or a
     * matching state, or when the back key is pressed. The dialog is dismissed before each
     * listener call.
     */
    public static void authorize(final Activity activity, final String email, final OAuthCallbackListener listener) {
        final OAuthProviders.OAuthProvider provider = OAuthProviders.getProviderForEmail(email);
        final PositionedDialog dialog = new PositionedDialog(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                //consideramos que si la url comienza con lo que dicta el redirect_uri, entonces es una acción ya sea cancelar o autorizar
                if (url.startsWith(provider.getRedirectUri())) {
                    // Returning true stops the WebView from loading the redirect address itself;
                    // any other URL returns false and loads as usual.
                    ret = true;
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");
                    // A redirect without a code parameter, such as when the user declines, or
                    // without the state sent with this sign-in page, is treated as a cancel.
                    if (code != null && provider.state.equals(uri.getQueryParameter("state"))) {
                        // requestToken exchanges the code. Each of its outcomes closes the dialog
                        // and then passes the same values on to the listener.
                        provider.requestToken(activity, code, new OAuthProviders.OAuthCallback() {
                            @Override
                            public void onTokenReceived(String refreshToken, String email) {
                                dialog.dismiss();
                                listener.onTokenReceived(refreshToken, email);
                            }

                            @Override
                            public void onNoRefreshToken() {
                                dialog.dismiss();
                                listener.onNoRefreshToken();
                            }

                            @Override
                            public void onError(String error) {
                                Log.e("OAuth", error);
                                dialog.dismiss();
                                listener.onError(error);
                            }
                        });
                    } else {
                        dialog.dismiss();
                        listener.onCancelled();
                    }
                }
                return ret;
            }
        });
        // A hidden status label added to the WebView shows loading text until the page reaches 100
        // percent progress.
        final TextView statusView = new TextView(activity);
        statusView.setVisibility(View.GONE);
        webView.addView(statusView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);

                    String url = view.getUrl();
                    // While the redirect address is loading, the label reads
                    // browser_registering_account, and otherwise it reads browser_loading. A null
                    // URL, such as before the first page, counts as loading.
                    if (url != null && url.startsWith(provider.getRedirectUri())) {
                        statusView.setText(activity.getString(R.string.browser_registering_account));
                    } else {
                        statusView.setText(activity.getString(R.string.browser_loading));
                    }
                }
            }
        });
        // JavaScript is enabled before the first load of the authorization URL built for this
        // email.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(provider.buildAuthUrl(email));
        // The back key is consumed and reported as onCancelled after the dialog is dismissed,
        // instead of being passed on.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    listener.onCancelled();
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.setContentView(webView);
        dialog.showAt(0, 0);
    }

	/**
	 * The long's meaning depends on the caller: a share target code, 0 from
	 * showDialogWithCallback, or a new contact id from showCreateEntityDialog.
	 */
	public interface ResultCallback {
		void onResult(long result);
	}

    /**
     * Adds a cancel outcome to the provider callback, used when the back key leaves the sign-in or
     * the redirect carries no accepted code.
     */
    public interface OAuthCallbackListener extends OAuthProviders.OAuthCallback {
        void onCancelled();
    }

}
