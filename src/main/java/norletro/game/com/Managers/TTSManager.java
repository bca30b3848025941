/*
 * Wraps one TextToSpeech engine in static state tied to a single activity. speak stores the text
 * and, while no engine exists, only launches the voice-data check activity, so the host activity
 * must pass its activity result to activityResult. That method builds the engine, sets French when
 * available and speaks the stored text once onInit reports success. After that, each speak call
 * toggles, stopping speech in progress or starting it again, and shutdown releases the engine.
 */
package norletro.game.com.Managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

import norletro.game.com.R;

public class TTSManager
{
	// A reference on the current activity
	private static Activity activity;
	private static TextToSpeech tts;
	/**
	 * Request code used for the check and install activities; activityResult ignores results
	 * carrying any other code.
	 */
	private static int intentResult;
	
	/**
	 * Kept between calls because the first speak only starts the engine check, and the text is
	 * spoken later from onInit.
	 */
	private static String text;
	
	public static void init( Activity activity, int intentResult )
	{
		TTSManager.activity = activity;
		TTSManager.intentResult = intentResult;
		tts = null;
	}
	
	public static boolean isSpeaking()
	{
		return ( tts != null ? tts.isSpeaking() : false );
	}
	
	public static void stop()
	{
		if( tts != null && tts.isSpeaking() )
		{
			tts.stop();
		}
	}
	
	private static void speakTTS()
	{
		// QUEUE_FLUSH drops any utterance still queued, so only the latest stored text is heard.
		tts.speak( text, TextToSpeech.QUEUE_FLUSH, null );
	}
	
	public static void speak( String textToSpeech )
	{
		text = textToSpeech;
		
		// Initialize TTS
		if( tts == null )
		{
			// Check if the TTS is installed
			try
			{
				Intent checkTTS = new Intent( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA );
				activity.startActivityForResult( checkTTS, intentResult );
			}
			catch( ActivityNotFoundException e )
			{
				// Display error
				String message = activity.getResources().getString( R.string.ttsCheckError );
				SystemManager.showToastMessage( message );
			}
		}
		else 
		{
			// A second press while speaking stops the voice instead of restarting the text.
			if( tts.isSpeaking() )
			{
				stop();
			}
			else
			{
				speakTTS();
			}
		}
	}
	
	public static void activityResult( int requestCode, int resultCode )
	{
		if( requestCode == intentResult )
		{
			if( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS )
			{
				tts = new TextToSpeech( activity, new TextToSpeech.OnInitListener()
				{
					public void onInit( int status )
					{
						if( status == TextToSpeech.SUCCESS )
						{
							// isLanguageAvailable returns negative codes for missing or
							// unsupported languages, so zero or above means French can be set.
							if( tts.isLanguageAvailable( Locale.FRENCH ) >= 0 )
							{
								tts.setLanguage( Locale.FRENCH );
							}
							
							// Set some additional parameters
							tts.setPitch( 1.0f );
							tts.setSpeechRate( 1.0f );
							
							speakTTS();
						}
					}
				} );
			}
			else if( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL )
			{
				try
				{
					Intent installTTS = new Intent( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA );
					// The same request code sends the install result back through activityResult.
					activity.startActivityForResult( installTTS, intentResult );
				}
				catch( ActivityNotFoundException e )
				{
					// Display error
					String message = activity.getResources().getString( R.string.ttsInstallError );
					SystemManager.showToastMessage( message );
				}
			}
			else
			{
				Toast.makeText( activity,
					"Problème avec Text-to-speech, code erreur : " + Integer.toHexString( resultCode ),
																																				Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	public static void shutdown()
	{
		if( tts != null )
		{
			tts.shutdown();
		}
	}
}
