/*
 * Exposes Android calls that need an activity as static methods, so other code can show toasts,
 * alert dialogs and HTML dialogs or start other apps without holding a context. init stores the
 * activity that every method without an activity parameter reads, so init must run before them,
 * and a later init replaces it. showTips and showQueryDialog take their own activity and a
 * preferences store, and set a boolean under the given key so that once it is set the dialog is
 * not built again. The two text helpers only transform strings.
 */
package norletro.game.com.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;

import norletro.game.com.Libs.MagnifyHelper;
import norletro.game.com.R;

/**
 * Static helpers bound to the current activity by init: toasts, dialogs, outside apps (browser,
 * mail, calculator) and text clean-up.
 */
public class SystemManager
{
	// A reference on the current activity
	private static Activity activity;
	
	public static void init( Activity currentActivity )
	{
		activity = currentActivity;
	}
	
	public static void showToastMessage( String text )
	{
		Toast.makeText( activity, text, Toast.LENGTH_LONG ).show();
	}
	
	public static File getDatabasePath( String name )
	{
		// Resolves the name against the app's private database directory, through the stored
		// activity.
		return activity.getDatabasePath( name );
	}
	
	/**
	 * A null listener leaves the button to just close the dialog.
	 */
	public static void showDialogMessage( String title, String message,
										  String positiveText, DialogInterface.OnClickListener positiveListener,
										  String negativeText, DialogInterface.OnClickListener negativeListener )
	{
		new AlertDialog.Builder( activity )
			.setTitle( title )
			.setMessage( message )
			.setPositiveButton( positiveText, positiveListener )
			.setNegativeButton( negativeText, negativeListener )
			.show();
	}
	
	public static void showDialogWebView( String title, String html, String buttonText,
										  DialogInterface.OnClickListener listener )
	{
		webViewDialog( title, html )
			.setPositiveButton( buttonText, listener )
			.show();
	}
	
	public static void showDialogWebView3Buttons( String title, String html,
												  String text1, DialogInterface.OnClickListener listener1,
												  String text2, DialogInterface.OnClickListener listener2,
												  String text3, DialogInterface.OnClickListener listener3 )
	{
		webViewDialog( title, html )
			.setPositiveButton( text1, listener1 )
			.setNeutralButton( text2, listener2 )
			.setNegativeButton( text3, listener3 )
			.show();
	}
	
	/**
	 * The HTML is shown in the colours of the current theme.
	 */
	private static AlertDialog.Builder webViewDialog( String title, String html )
	{
		WebView webView = new WebView( activity );
		// Colours the view itself as well as the page, so any area the HTML body does not cover
		// matches the theme too.
		webView.setBackgroundColor( MagnifyHelper.getBackgroundColor() );
		// The body gets inline text and background colours as hex strings; the base URL and
		// history URL are null. The caller adds its buttons to the returned builder and then calls
		// show.
		webView.loadDataWithBaseURL( null, "<html><body style=\"color:" + MagnifyHelper.getHexTextColor()
											+ ";background-color:" + MagnifyHelper.getHexBackgroundColor() + "\">"
											+ html + "</body></html>", "text/html", "utf-8", null );
		
		return new AlertDialog.Builder( activity ).setTitle( title ).setView( webView );
	}
	
	/**
	 * Shows the tip the first time only; the key remembers that it was shown.
	 */
	public static void showTips( Activity activity, SharedPreferences preferences, String key, String message )
	{
		if( ! preferences.getBoolean( key, false ) )
		{
			// The flag is committed before the dialog appears, so the tip counts as seen even if
			// it is dismissed without OK; commit writes synchronously.
			preferences.edit().putBoolean( key, true ).commit();
			
			new AlertDialog.Builder( activity )
				.setMessage( message )
				.setPositiveButton( R.string.ok, null )
				.show();
		}
	}
	
	/**
	 * Asks until the player answers: the button opens the link, and either answer is remembered
	 * under key.
	 */
	public static void showQueryDialog( Activity activity, final SharedPreferences preferences, final String key,
										final String link, String message, String buttonText )
	{
		if( ! preferences.getBoolean( key, false ) )
		{
			new AlertDialog.Builder( activity )
				.setMessage( message )
				.setPositiveButton( buttonText, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// Closing the dialog without pressing either button leaves the key unset,
						// so the next call shows it again.
						preferences.edit().putBoolean( key, true ).commit();
						launchWebsite( link );
					}
				} )
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						preferences.edit().putBoolean( key, true ).commit();
					}
				} )
				.show();
		}
	}
	
	public static void launchWebsite( String url )
	{
		// ACTION_VIEW lets the system choose the app for the URI's scheme; with no app able to
		// handle it, startActivity throws ActivityNotFoundException.
		activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
	}
	
	public static void sendMailToMe( String subject, String content )
	{
		// SENDTO with a mailto: URI narrows the choice to mail apps; the address comes from a
		// string resource.
		Intent intent = new Intent( Intent.ACTION_SENDTO,
									Uri.parse( "mailto:" + activity.getString( R.string.contactMail ) ) );
		intent.putExtra( Intent.EXTRA_SUBJECT, subject );
		intent.putExtra( Intent.EXTRA_TEXT, content );
		activity.startActivity( intent );
	}
	
	public static void launchCalculator()
	{
		// The MAIN intent carries the calculator category in its selector, not in its own
		// categories, which is what the calculator test checks.
		activity.startActivity( Intent.makeMainSelectorActivity( Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR ) );
	}
	
	/**
	 * Folds accents to plain letters and drops everything but letters, digits and spaces:
	 * "Là-haut, l'été !" gives "Lahaut lete ".
	 */
	public static String removeSpecialsChars( String text )
	{
		// NFD splits each accented letter into its base letter plus combining marks, and \p{M}
		// removes the marks, so "é" becomes "e".
		String folded = Normalizer.normalize( text, Normalizer.Form.NFD ).replaceAll( "\\p{M}", "" );
		
		// Keeps only Unicode letters, digits and the plain space; tabs and other whitespace are
		// removed as well.
		return folded.replaceAll( "[^\\p{L}\\p{N} ]", "" );
	}
	
	@SuppressWarnings( "deprecation" )
	public static String removeHtmlTags( String text )
	{
		// fromHtml decodes entities and drops tags; trim strips the whitespace the conversion can
		// leave at either end.
		return Html.fromHtml( text ).toString().trim();
	}
}
