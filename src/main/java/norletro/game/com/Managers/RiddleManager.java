package norletro.game.com.Managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norletro.game.com.R;
import norletro.game.com.Types.Riddle;
import norletro.game.com.Types.RiddleType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static riddle state shared by the activities; init resets it and reloads every riddle from the
 * raw XML resource.
 */
public class RiddleManager
{
	// A reference on the current activity
	private static Activity activity;
	
	// List of different riddle types
	private static ArrayList<RiddleType> riddleTypesList;
	
	// List of different riddles for each type
	private static ArrayList<ArrayList<Riddle>> riddlesList;
	
	// Define the current type and number of current riddle
	private static int currentType = -1;
	private static int currentRiddle = -1;
	
	// Defines hints and solutions of current riddle is activated or not
	private static boolean hints;
	private static boolean solutions;
	
	// Define the answer types
	public static final int NUMERIC_ANSWER = 0;
	public static final int TEXT_ANSWER = 1;
	public static final int TEXT_EXACT_ANSWER = 2;
	public static final int TEXT_MULTIPLE_ANSWER = 3;
	public static final int NUMERIC_MULTIPLE_ANSWER = 4;
	
	
	/**
	 * Initialize the riddle manager
	 * return void
	 */
	public static void init( Activity currentActivity )
	{
		activity = currentActivity;
		
		currentType = -1;
		currentRiddle = -1;
		
		hints = false;
		solutions = false;
		
		// Initialize all riddles
		riddlesList = new ArrayList<ArrayList<Riddle>>();
		
		// One inner list per riddle type, so a riddle's type attribute must lie between 0 and
		// nbRiddlesType - 1 or the lookup on that list throws.
		for( int i = 0; i < activity.getResources().getInteger( R.integer.nbRiddlesType ); ++i )
		{
			riddlesList.add( new ArrayList<Riddle>() );
		}
		
		// Initialize the riddle types list
		riddleTypesList = new ArrayList<RiddleType>();
		
		// Initialize the riddles list
		initializeRiddles();
	}
	
	private static void initializeRiddles()
	{
		final ProgressDialog progressDialog = new ProgressDialog( activity );
		progressDialog.setMessage( activity.getResources().getString( R.string.loading ) );
		progressDialog.setCancelable( false );
		progressDialog.show();
		
		// Parsing runs off the UI thread; the handler message sent at the end moves the type
		// summary back onto the thread that owns the views.
		new Thread( new Runnable()
		{
			public void run()
			{
				InputStream xmlFile = activity.getResources().openRawResource( R.raw.enigmes );
				DocumentBuilderFactory documentBuilderFactory;
				DocumentBuilder documentBuilder;
				Document document;
				
				// Initialize the xml parser
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				
				try
				{
					documentBuilder = documentBuilderFactory.newDocumentBuilder();
					
					try
					{
						// Parse the file
						document = documentBuilder.parse( xmlFile );
						
						// Get the root of the file
						Element root = document.getDocumentElement();
						
						// Get all riddles
						NodeList riddlesNode = root.getElementsByTagName( "riddle" );
						
						// Create all riddles and put them in the list
						for( int i = 0; i < riddlesNode.getLength(); ++i )
						{
							Element currentRiddleNode = (Element)riddlesNode.item( i );
							Riddle riddle = new Riddle();
							
							riddle.title = currentRiddleNode.getAttribute( "title" );
							riddle.text = currentRiddleNode.getAttribute( "text" );
							riddle.answer = currentRiddleNode.getAttribute( "answer" );
							// A missing or non-numeric type or answer_type attribute throws
							// NumberFormatException, which none of the catch blocks handle.
							riddle.type = Integer.valueOf( currentRiddleNode.getAttribute( "type" ) );
							riddle.answerType =
								Integer.valueOf( currentRiddleNode.getAttribute( "answer_type" ) );
							riddle.solution = currentRiddleNode.getAttribute( "solution" );
							riddle.hint = currentRiddleNode.getAttribute( "hint" );
							riddle.image = currentRiddleNode.getAttribute( "image" );
							riddle.resolved = false;
							// The id is the riddle's position within its type, in file order, and
							// it is the key used for the progress and notes tables; reordering
							// riddles in the file changes which saved rows they match.
							riddle.id = riddlesList.get( riddle.type ).size();
							riddle.copyright = currentRiddleNode.getAttribute( "copyright" );
							
							// Add the current riddle to the list
							riddlesList.get( riddle.type ).add( riddle );
						}
						
						// Verify the progression
						if( DBManager.getDb() != null )
						{
							// For each type of riddle
							for( int i = 0; i < riddlesList.size(); ++i )
							{
								// Get all solution
								Cursor cursor =
									DBManager.getDb().query( "progress_" + i, new String[] { "enigme_id",
										"enigme_state" }, "enigme_state = 1", null,
																												null, null, null );
								
								// An empty result leaves every riddle of that type unresolved; ids
								// beyond the loaded list are skipped below.
								if( cursor != null && cursor.moveToFirst() )
								{
									do
									{
										if( cursor.getInt( 1 ) == 1 && cursor.getInt( 0 ) < riddlesList.get( i ).size() )
										{
											// Define the resolved attribute
											riddlesList.get( i ).get( cursor.getInt( 0 ) ).resolved = true;
										}
									}
									while( cursor.moveToNext() );
								}
								
								cursor.close();
							}
						}
					}
					catch( SAXException e )
					{
						e.printStackTrace();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
				catch( ParserConfigurationException e )
				{
					e.printStackTrace();
				}
				
				try
				{
					xmlFile.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				
				// Sent even when parsing failed, so the type list is still built from whatever
				// riddles were loaded.
				handler.sendEmptyMessage( 0 );
				
				progressDialog.dismiss();
			}
		} ).start();
	}
	
	/**
	 * Built on the thread that loads the class, which must have a Looper for handleMessage to run
	 * there.
	 */
	private static Handler handler = new Handler()
	{
		public void handleMessage( Message message )
		{
			switch( message.what )
			{
				case 0:
				{
					initializeRiddleTypesList();
				}
				break;
				
				default:
				break;
			}
		}
	};
	
	/**
	 * Rebuilds the per-type counts from the resolved flags; the typeRiddle array must not hold
	 * more entries than riddlesList or get(i) throws.
	 */
	private static void initializeRiddleTypesList()
	{
		// Destroy all previous values
		riddleTypesList.clear();
		
		// Create the different riddle types
		String[] riddleTypeArray = activity.getResources().getStringArray( R.array.typeRiddle );
		RiddleType riddleType;
		
		for( int i = 0; i < riddleTypeArray.length; ++i )
		{
			// Create a new type of riddle
			riddleType = new RiddleType();
			
			// Define all attributes
			riddleType.setName( riddleTypeArray[i] );
			riddleType.setNbRiddles( riddlesList.get( i ).size() );
			
			// Define the number of resolved riddles
			int nbSolved = 0;
			
			for( Riddle currentRiddle : riddlesList.get( i ) )
			{
				if( currentRiddle.resolved )
				{
					++nbSolved;
				}
			}
			
			riddleType.setSolvedRiddles( nbSolved );
			
			// Add the riddle type in the list
			riddleTypesList.add( riddleType );
		}
		
		if( activity.findViewById( R.id.progress ) != null )
		{
			TextView textView = (TextView)activity.findViewById( R.id.progress );
			textView.setText( getTotalPercentageProgress() );
		}
	}
	
	/**
	 * Get the list of riddle types
	 * @return A list which contains all riddle types
	 */
	public static ArrayList<RiddleType> getRiddleTypesList()
	{
		return riddleTypesList;
	}
	
	/**
	 * Get the list of riddle
	 * @param riddleType : Type of riddle wanted between 0 and nb type - 1
	 * @return A list which contains all riddle
	 */
	public static ArrayList<Riddle> getRiddlesList( int riddleType )
	{
		if( riddleType >= 0 && riddleType < riddlesList.size() )
		{
			return riddlesList.get( riddleType );
		}
		
		return new ArrayList<Riddle>();
	}
	
	/**
	 * Get the current riddle
	 * @return A riddle which contains all information
	 */
	public static Riddle getCurrentRiddle()
	{
		// With no current selection a blank Riddle is returned, so callers never get null.
		if( currentRiddle >= 0 && currentType >= 0 )
		{
			return riddlesList.get( currentType ).get( currentRiddle );
		}
		
		return new Riddle();
	}
	
	/**
	 * Get the number of riddles of a type
	 * @return an int which contains the number of riddles
	 */
	public static int getNbRiddles( int type )
	{
		return riddlesList.get( type ).size();
	}
	
	/**
	 * Requires a current type and riddle and an open database; a riddle already resolved is not
	 * written twice.
	 */
	public static void success()
	{
		if( ! riddlesList.get( currentType ).get( currentRiddle ).resolved )
		{
			// Save the new solution
			DBManager.getDb().execSQL( "INSERT INTO progress_" + currentType + " (enigme_id, enigme_state)"
																	+ " VALUES (" + currentRiddle + ", 1);" );
			
			// Save the good answer
			riddlesList.get( currentType ).get( currentRiddle ).resolved = true;
			// This increment is overwritten by the rebuild just below, which recounts the resolved
			// flags.
			riddleTypesList.get( currentType ).setSolvedRiddles( riddleTypesList.get( currentType ).getSolvedRiddles() + 1 );
			
			// Re-initialize riddle type list
			initializeRiddleTypesList();
		}
	}
	
	public static int getNbSolvedRiddles( int type )
	{
		// Before the background load finishes the type list is empty, so 0 is reported instead of
		// failing.
		if( riddleTypesList != null && riddleTypesList.size() > 0 )
		{
			return riddleTypesList.get( type ).getSolvedRiddles();
		}
		
		return 0;
	}
	
	/**
	 * Get percentage progress
	 * @return a string which contains the progression in percent
	 */
	public static String getPercentageProgress( int type )
	{
		// Compute the percentage progress
		double raw = ( riddleTypesList.get( type ).getSolvedRiddles() / (double)riddleTypesList.get( type ).getNbRiddles() ) * 100;
		// For example 3 solved out of 7 gives 42.857 and shows "43%"; a type with no riddles gives
		// NaN and shows "0%".
		long rounded = Math.round( raw );
		
		return rounded + "%";
	}
	
	/**
	 * Get total percentage progress
	 * @return a string which contains the total progression in percent
	 */
	public static String getTotalPercentageProgress()
	{
		int totalSolved = 0,
			totalRiddles = 0;
		
		// For each type of riddle
		for( int i = 0; i < riddleTypesList.size(); ++i )
		{
			totalSolved += getNbSolvedRiddles( i );
			totalRiddles += getNbRiddles( i );
		}
		
		// Compute the percentage progress
		double raw = ( totalSolved / (double)totalRiddles ) * 100;
		long rounded = Math.round( raw );
		
		return rounded + "%";
	}

	/**
	 * Set the current type of riddle
	 */
	public static void setCurrentType( int currentType )
	{
		RiddleManager.currentType = currentType;
	}
	
	/**
	 * Get the current type of riddle
	 * @return int type of the current riddle
	 */
	public static int getCurrentType()
	{
		return currentType;
	}
	
	/**
	 * Set the current riddle id
	 */
	public static void setCurrentRiddleId( int currentRiddleId )
	{
		currentRiddle = currentRiddleId;
	}
	
	/**
	 * Get the current riddle id
	 * @return int id of the current riddle
	 */
	public static int getCurrentRiddleId()
	{
		return currentRiddle;
	}
	
	/**
	 * Activate hints for current riddle
	 * @return void
	 */
	public static void setHintsActivated( boolean value )
	{
		hints = value;
	}
	
	/**
	 * Get the state of hints for current riddle
	 * @return boolean indicates if hints are activated for the current riddle
	 */
	public static boolean hintsActivated()
	{
		return hints;
	}
	
	/**
	 * Activate solutions for current riddle
	 * @return void
	 */
	public static void setSolutionsActivated( boolean value )
	{
		solutions = value;
	}
	
	/**
	 * Get the state of solutions for current riddle
	 * @return boolean indicates if solutions are activated for the current riddle
	 */
	public static boolean solutionsActivated()
	{
		return solutions;
	}
	
	/**
	 * Check if the note is already saved in the database
	 * @return a boolean indicating whether the note exists or no
	 */
	public static boolean riddleNoteExist()
	{
		boolean exists = false;
		String queryNote = "notes_" + currentType;
		
		Cursor cursor =
			DBManager.getDb().query( true, queryNote, new String[] { "note" }, "enigme_id=" + currentRiddle,
																							null, null, null, null, null );
		
		// Only the row count decides the result; the moved cursor is not read.
		cursor.moveToFirst();
		
		// if the riddle_id exists into the database
		if( cursor.getCount() > 0 )
		{
			exists = true;
		}
		
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Save the note into the database
	 * @return void
	 */
	public static void saveNote( String note )
	{
		// An empty note is never stored, so it cannot clear an existing one.
		if( ! note.isEmpty() )
		{
			// Single quotes are doubled because the text is put straight into the SQL literal.
			String noteEscape = note.replaceAll( "'", "''" );
			
			if( riddleNoteExist() )
			{
				// Update the previous note
				DBManager.getDb().execSQL( "UPDATE notes_" + currentType + " SET note = '" + noteEscape
																		+ "' WHERE enigme_id=" + currentRiddle + ";" );
			}
			else
			{
				// Insert new note
				DBManager.getDb().execSQL( "INSERT INTO notes_" + currentType + " (enigme_id, note)"
																		+ " VALUES (" + currentRiddle + ", '" + noteEscape + "');" );
			}
		}
	}
	
	/**
	 * Get the note of the current riddle into the database
	 * @return a String which contains the note
	 */
	public static String getNote()
	{
		Cursor cursor =
			DBManager.getDb().query( true, "notes_" + currentType, new String[] { "note" }, "enigme_id="
																																+ currentRiddle, null, null, null, null, null );
		
		cursor.moveToFirst();
		
		String note = "";
		
		if( cursor.getCount() > 0 )
		{
			note = cursor.getString( 0 );
		}
		
		cursor.close();
		
		return note;
	}
	
	/**
	 * Check the answer
	 * @return boolean indicates if the answer is correct
	 */
	public static boolean validAnswer( String answer )
	{
		// Stop the TTS of Solution of riddle
		TTSManager.stop();
		
		final Riddle riddle = getCurrentRiddle();
		boolean valid = false;
		String temp;
		
		switch( riddle.answerType )
		{
			/* Numeric answer */
			case RiddleManager.NUMERIC_ANSWER:
			{
				// Check if it's a number
				// If the string only contains numbers (no letters)
				if( answer.matches( "[0-9]+" ) )
				{
					// Convert the String to an integer, of any number of digits
					BigInteger result = new BigInteger( answer );
					BigInteger input = new BigInteger( riddle.answer ); 
					
					// Compare the answer with the results
					if( result.equals( input ) )
					{
						valid = true;
					}
				}
			}
			break;
			/* Answer with words */
			case RiddleManager.TEXT_ANSWER:
			{
				// The stored answer is expected already lowercase and stripped, since only the
				// player's input is normalised; a match anywhere inside the input counts.
				temp = SystemManager.removeSpecialsChars( answer.toLowerCase( Locale.getDefault() ) );
				if( temp.indexOf( riddle.answer ) != -1 )
				{
					valid = true;
				}
			}
			break;
			/* Answer with words -- Exact */
			case RiddleManager.TEXT_EXACT_ANSWER:
			{
				temp = SystemManager.removeSpecialsChars( answer.toLowerCase( Locale.getDefault() ) );
				// Spaces are removed as well, so "la cave" matches a stored "lacave".
				temp = temp.replaceAll( " ", "" );
				
				if( temp.equals( riddle.answer ) )
				{
					valid = true;
				}
			}
			break;
			/* Answer with words -- Multiple Answers */
			case RiddleManager.TEXT_MULTIPLE_ANSWER:
			{
				temp = SystemManager.removeSpecialsChars( answer.toLowerCase( Locale.getDefault() ) );
				
				// Stored alternatives are separated by "|"; any one of them found inside the input
				// is enough.
				StringTokenizer stringToken = new StringTokenizer( riddle.answer, "|" );
				
				while( stringToken.hasMoreTokens() )
				{
					if( temp.indexOf( stringToken.nextToken() ) != -1 )
					{
						valid = true;
					}
				}
			}
			break;
			/* Answer with numbers -- Multiple Answers */
			case RiddleManager.NUMERIC_MULTIPLE_ANSWER:
			{
				// Check if it's a number
				// If the string only contains numbers (no letters)
				if( answer.matches( "[0-9]+" ) )
				{
					StringTokenizer stringToken = new StringTokenizer( riddle.answer, "|" );
					
					// Convert the String to an integer, of any number of digits
					BigInteger result; 
					
					while( stringToken.hasMoreTokens() )
					{
						result = new BigInteger( answer );
						BigInteger input = new BigInteger( stringToken.nextToken() ); 
						
						// Compare the answer with the results
						if( result.equals( input ) )
						{
							valid = true;
						}
					}
				}
			}
			break;
			
			default:
			break;
		}
		
		// If the answer is correct
		if( valid )
		{
			success();
		}
		
		return valid;
	}
}
