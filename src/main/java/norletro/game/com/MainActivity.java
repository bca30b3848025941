/*
 * Runs the whole riddle game in one activity by swapping layouts with setContentView and recording
 * the visible screen in screenState: title (0), riddle-type list (1), riddle list (2), single
 * riddle (3) and the launched preferences activity (4). Navigation goes forward through click
 * listeners (title, then types, then riddles, then one riddle) and backward through backEvent,
 * which both the hardware back key and the action bar home button call. Every screen change
 * invalidates the options menu so drawActionBar rebuilds it for the current state. The chosen
 * type, current riddle, notes, answers and progress are held by the static RiddleManager, while
 * lastRiddlePosition and the adapter's shown list link the riddle screen back to the list for
 * sliding between riddles. Ads are either a banner on the riddle screen or time-throttled
 * interstitials, chosen by the prefInterstitial preference.
 */
package norletro.game.com;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import norletro.game.com.Adapters.RiddlesListAdapter;
import norletro.game.com.Adapters.TypesListAdapter;
import norletro.game.com.Libs.MagnifyHelper;
import norletro.game.com.Managers.DBManager;
import norletro.game.com.Managers.RiddleManager;
import norletro.game.com.Managers.SystemManager;
import norletro.game.com.Managers.TTSManager;
import norletro.game.com.Types.Riddle;
import norletro.game.com.Types.Screen;
import norletro.game.com.Types.Sort;

public class MainActivity extends Activity {

    // final
    private final static int TTS_INTENT_RESULT = 291;
    /**
     * Request code for the preferences activity; onActivityResult matches it against
     * TTS_INTENT_RESULT, so the two codes must stay different.
     */
    private final static int PREFERENCES_INTENT_RESULT = 4660;
    /**
     * Fraction of the longer screen side that a horizontal swipe must exceed to change riddle;
     * onCreate converts it into pixels in slideTarget.
     */
    private final static float SLIDE_DETECT_PERCENT = 0.40f;
    /**
     * Minimum gap between two interstitials: 4 * 60 * 1000 = 240000 ms, compared with
     * interstitialLastTime in showInterstitial.
     */
    private final static long INTERSTITIAL_TIME = 4*60*1000;    // 4 minutes

    // vars
    private RiddlesListAdapter riddlesListAdapter = null;
    /**
     * Created only by initInterstitial; showInterstitial dereferences it whenever prefInterstitial
     * is true, so it has to be initialised whenever that preference is on.
     */
    private InterstitialAd interstitial;
    /**
     * Riddle-screen banner; showBanner replaces it each time it runs and onDestroy destroys it,
     * and it stays null until a riddle has been shown in banner mode.
     */
    private AdView adView;
    private SharedPreferences preferences;
    public PreferencesActivity preferencesFragment;
    private Typeface titleFont;
    /**
     * -1 before any screen is built, then 0 title, 1 types list, 2 riddles list, 3 riddle, 4
     * preferences; drawActionBar uses it to choose the menu and backEvent to choose where back
     * leads.
     */
    private int screenState = Screen.DEFAULT;
    /**
     * Index of the current riddle in the adapter's shown (possibly sorted) list, not its id; it is
     * the row reselected on return to the list and the base for sliding to neighbours.
     */
    private int lastRiddlePosition;
    /**
     * Start point of a swipe on the riddle screen; 0 means no start recorded, a sentinel that
     * onScrollViewTouch relies on.
     */
    private float eventX, eventY;
    /**
     * Swipe threshold in pixels, fixed once in onCreate.
     */
    private int slideTarget;
    private ShareActionProvider shareActionProvider;
    /**
     * Time in ms of the last interstitial shown; starting at 0 lets the first loaded interstitial
     * appear at once.
     */
    private long interstitialLastTime = 0;

    /******************************************************************************
     * Activity inherited methods                                                 *
     ******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The managers are initialised before readPreferences because it calls into RiddleManager
        // and MagnifyHelper, and readPreferences runs before showTitle so the theme is applied
        // before the first setContentView.
        super.onCreate(savedInstanceState);

        // init
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SystemManager.init(this);
        DBManager.init(this);
        RiddleManager.init(this);
        MagnifyHelper.init(this, MagnifyHelper.THEME_LIGHT);
        TTSManager.init(this, TTS_INTENT_RESULT);

        // read preferences
        readPreferences();

        // riddle slide detector
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The longer side is used so the threshold is the same in portrait and landscape.
        slideTarget = size.x;
        if (size.x < size.y) {
            slideTarget = size.y;
        }
        // The compound assignment multiplies as float and truncates back to int: a 1080x1920
        // screen gives 1920 * 0.40 = 768 pixels, an 800x1280 screen 512.
        slideTarget *= SLIDE_DETECT_PERCENT;

        // bypass the hardware menu button
        try {
            // Reflection sets ViewConfiguration's private permanent-menu-key flag to false, so
            // devices with a hardware menu key still show the overflow button in the action bar;
            // if the field is missing or cannot be written the exception is only printed and the
            // default behaviour remains.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // font
        titleFont = Typeface.createFromAsset(getAssets(), "fonts/title.ttf");

        // interstitial ?
        if (preferences.getBoolean("prefInterstitial", false)) {
            // Loading starts at launch so an interstitial may already be ready by the first
            // showInterstitial call.
            initInterstitial();
        }

        // show title
        showTitle();

        // changelog, once after an install or an upgrade
        showChangelog(false);
    }

    @Override
    public void onPause() {
        // The banner follows the activity lifecycle only once showBanner has created it; in
        // interstitial mode adView can stay null.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    /******************************************************************************
     * Menu and event methods                                                     *
     ******************************************************************************/
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called each time the menu is about to be shown, including after every
        // invalidateOptionsMenu in the show methods, so the menu always matches screenState.
        drawActionBar(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the menu from scratch for the current screen: the list menu with its sort icon, the
     * riddle menu with its share action, or the title menu for every other state including -1 and
     * 4. Clearing first keeps items from earlier screens from piling up.
     */
    private void drawActionBar(Menu menu) {
        MenuInflater inflater;

        // clear the menu
        menu.clear();

        // which menu ?
        inflater = getMenuInflater();
        if (screenState == Screen.RIDDLES_LIST) {
            inflater.inflate(R.menu.menu_riddles_list, menu);

            MenuItem sortMenuItem = menu.findItem(R.id.menuSort);
            // change is false, so this only sets the icon for the saved sort mode; the adapter is
            // not re-sorted here.
            sortRiddlesList(sortMenuItem, riddlesListAdapter, false);

        } else if (screenState == Screen.RIDDLE) {
            inflater.inflate(R.menu.menu_riddle, menu);

            // Share
            MenuItem item = menu.findItem(R.id.menuShare);
            // The share intent is rebuilt each time the riddle menu is drawn, so the shared text
            // matches RiddleManager's current riddle; the history file lets the provider rank
            // recent share targets.
            shareActionProvider = (ShareActionProvider) item.getActionProvider();
            shareActionProvider.setShareHistoryFileName("share_history.xml");
            shareActionProvider.setShareIntent(createShareIntent());

        } else {
            inflater.inflate(R.menu.menu_title, menu);
        }
        getActionBar().setDisplayUseLogoEnabled(false);
        // Home-as-up is enabled on every screen, including the title, where onOptionsItemSelected
        // sends it to backEvent and therefore to the quit dialog.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        // action menu handler
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the hardware back key.
            case android.R.id.home:
                backEvent();
                eventHandled = true;
                break;

            default:
                eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    /******************************************************************************
     * Title screen methods                                                       *
     ******************************************************************************/
    private void showTitle() {
        // state
        screenState = Screen.TITLE;

        // show the title screen
        setContentView(R.layout.layout_title);

        // redraw menu action bar
        invalidateOptionsMenu();

        // animation
        Animation nextAnim = AnimationUtils.loadAnimation(this, R.anim.from_left);
        LinearLayout appLayout = (LinearLayout) findViewById(R.id.globalLayout);
        appLayout.startAnimation(nextAnim);

        // custom font
        Button b = (Button) findViewById(R.id.titleButtonPlay);
        b.setTypeface(titleFont);
        TextView titleText = (TextView) findViewById(R.id.gameTitleText);
        titleText.setTypeface(titleFont);

        // global progression
        final TextView tv = (TextView) findViewById(R.id.progress);
        tv.setTypeface(titleFont);
        // Overall progress is recomputed on every title display, so riddles solved since the last
        // visit are reflected on return.
        tv.setText(RiddleManager.getTotalPercentageProgress());

        // Ask if you want to show the adView
        if (preferences.getBoolean("askpub", true)) {
            // Ad-choice prompt counter: while askpub is true, each title display increments
            // askpubint. Traced from 0, displays 1 to 6 raise it to 6; the 7th display sees 6 > 5,
            // shows the choice dialog once, turns askpub off, resets prefInterstitial to false and
            // parks the counter at 99.
            SharedPreferences.Editor editor = preferences.edit();

            // Too many time, stop
            if (preferences.getInt("askpubint", 0) > 5) {
                editor.putBoolean("askpub", false);
                editor.putBoolean("prefInterstitial", false);
                editor.putInt("askpubint", 99);

                // The interstitial button opens preferences and starts loading an interstitial;
                // the OK button just closes the dialog and leaves banner mode in place.
                SystemManager.showDialogMessage(getString(R.string.pubChoiceTitle), getString(R.string.pubChoiceText),
                            getString(R.string.pubInterstitial),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showPreferencesScreen(null);
                                    initInterstitial();
                                }
                            },
                            getString(android.R.string.ok),
                            null);

                // increase counter
            } else {
                editor.putInt("askpubint", preferences.getInt("askpubint", 0) + 1);
            }

            // apply
            editor.commit();

        } else {
            // Once the ad prompt is finished, every title display goes to SystemManager's rating
            // query instead, keyed by "Rate" in the same preferences.
            SystemManager.showQueryDialog(this, preferences, "Rate", getString(R.string.marketLink),
                    getString(R.string.rateMsg), getString(R.string.rate));
        }
    }

    /**
     * showTypesList has already called showInterstitial; if that call showed an ad it reset
     * interstitialLastTime, so this second call falls inside the 4-minute gap and shows nothing.
     */
    public void onPlayButtonClick(View v) {
        // show riddles list
        showTypesList();

        // interstitial ?
        showInterstitial();
    }

    public void onChangelogClick(View v) {
        showChangelog(true);
    }

    public void onFacebookClick(View v) {
        SystemManager.launchWebsite(getString(R.string.facebookLink));
    }

    public void onTwitterClick(View v) {
        SystemManager.launchWebsite(getString(R.string.twitterLink));
    }

    public void onMailClick(View v) {
        SystemManager.sendMailToMe(getString(R.string.submitRiddleObject), getString(R.string.submitRiddleContent));
    }

    public void showHelp(MenuItem item) {
        SystemManager.showDialogWebView(getString(R.string.app_name), getString(R.string.help), getString(R.string.ok),
                                        null);
    }

    /**
     * State 4 is set before leaving so that if the preferences activity returns OK without a
     * restart, the next back press reloads preferences and redraws the title.
     */
    public void showPreferencesScreen(MenuItem item) {
        // state
        screenState = Screen.PREFS;

        // launch the preference intent
        Intent intent = new Intent(this, PreferencesActivity.class);
        // The result arrives in onActivityResult under PREFERENCES_INTENT_RESULT.
        startActivityForResult(intent, PREFERENCES_INTENT_RESULT);
    }

    /******************************************************************************
     * Types list methods                                                         *
     ******************************************************************************/
    private void showTypesList() {
        // state
        screenState = Screen.TYPES_LIST;

        // no current riddle
        RiddleManager.setCurrentRiddleId(-1);

        // show the riddles list screen
        setContentView(R.layout.layout_types_list);

        // redraw menu action bar
        invalidateOptionsMenu();

        // animation
        Animation nextAnim = AnimationUtils.loadAnimation(this, R.anim.from_left);
        RelativeLayout appLayout = (RelativeLayout) findViewById(R.id.globalLayout);
        appLayout.startAnimation(nextAnim);

        // list adapter
        TypesListAdapter typesListAdapter = new TypesListAdapter();
        ((ListView)findViewById(R.id.typesList)).setAdapter(typesListAdapter);

        // list event
        ((ListView)findViewById(R.id.typesList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The row position is handed to RiddleManager as the type index, and the riddle list
            // for that type always opens at its top row.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // set current type
                RiddleManager.setCurrentType(position);

                // show the riddles list
                showRiddlesList(0);
            }
        });

        // interstitial ?
        showInterstitial();
    }

    /******************************************************************************
     * Riddles list methods                                                       *
     ******************************************************************************/
    private void showRiddlesList(int startPosition) {
        // state
        screenState = Screen.RIDDLES_LIST;

        // last position
        lastRiddlePosition = startPosition;

        // no current riddle
        RiddleManager.setCurrentRiddleId(-1);

        // show the riddles list screen
        setContentView(R.layout.layout_riddles_list);

        // redraw menu action bar
        invalidateOptionsMenu();

        // animation
        Animation nextAnim = AnimationUtils.loadAnimation(this, R.anim.from_left);
        // The list opens at startPosition: 0 when coming from the types list, lastRiddlePosition
        // when returning from a riddle.
        RelativeLayout appLayout = (RelativeLayout) findViewById(R.id.globalLayout);
        appLayout.startAnimation(nextAnim);

        // list adapter
        riddlesListAdapter = new RiddlesListAdapter();
        riddlesListAdapter.sort(preferences.getInt("prefSort", Sort.ALL));
        ((ListView)findViewById(R.id.riddlesList)).setAdapter(riddlesListAdapter);

        // list event
        ((ListView)findViewById(R.id.riddlesList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The id is taken from getShowedList, so a tap maps to the row as currently sorted,
            // not to the underlying order.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // set current riddle
                RiddleManager.setCurrentRiddleId(riddlesListAdapter.getShowedList().get(position).id);

                // save the riddle position
                lastRiddlePosition = position;

                // show the riddle screen
                showRiddle(false);
            }
        });

        // move to the good position
        ((ListView)findViewById(R.id.riddlesList)).setSelection(lastRiddlePosition);

        // interstitial ?
        showInterstitial();
    }

    /**
     * Menu handler: advances and saves the sort mode, re-sorts the adapter, then notifies the list
     * so rows redraw in the new order; lastRiddlePosition is not remapped to the new order.
     */
    public void sortRiddleList(MenuItem item) {
        sortRiddlesList(item, riddlesListAdapter, true);
        riddlesListAdapter.notifyDataSetChanged();
    }

    /******************************************************************************
     * Riddle methods                                                             *
     ******************************************************************************/
    private void showRiddle (boolean toLeft) {
        // state
        screenState = Screen.RIDDLE;

        // show the riddle screen
        setContentView(R.layout.layout_riddle);

        // redraw menu action bar
        invalidateOptionsMenu();

        // event for slide riddle
        eventX = 0;
        // The swipe start is cleared for each new riddle so a position left from the previous
        // screen cannot trigger a slide.
        eventY = 0;

        // find the riddle
        Riddle riddle = RiddleManager.getCurrentRiddle();

        // animation
        Animation nextAnim;
        // toLeft is true when going to the previous riddle, and the new screen then enters from
        // the right; otherwise it enters from the left.
        if (toLeft) {
            nextAnim = AnimationUtils.loadAnimation(this, R.anim.from_right);
        } else {
            nextAnim = AnimationUtils.loadAnimation(this, R.anim.from_left);
        }
        RelativeLayout appLayout = (RelativeLayout) findViewById(R.id.globalLayout);
        appLayout.startAnimation(nextAnim);

        // custom font
        TextView riddleTitle = (TextView) findViewById(R.id.riddleTitle);
        riddleTitle.setTypeface(titleFont);

        // hide the keyboard on enter press
        ((EditText) findViewById(R.id.answer)).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key release validates, so one press submits once; returning true
                // consumes the key so no newline reaches the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    onValidButton(null);

                    // hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(findViewById(R.id.answer).getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

        // Hide/show banner
        if (!preferences.getBoolean("prefInterstitial", false)) {
            // In banner mode the banner is hidden while the answer field has focus, leaving room
            // for the soft keyboard, and shown again when focus leaves.
            final EditText edAnswer = ((EditText) findViewById(R.id.answer));
            edAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // The note field has two roles depending on ad mode: in banner mode its focus changes only
        // hide or show the banner, while in interstitial mode losing focus saves the note. In both
        // modes backEvent and changeRiddle also save it when leaving the riddle, and clear its
        // focus before the current riddle changes, so no save lands on another riddle.
        final EditText edNote = ((EditText) findViewById(R.id.noteEdit));
        edNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hide/show banner
                if (!preferences.getBoolean("prefInterstitial", false)) {
                    if (hasFocus) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }

                // Save note
                } else if (!hasFocus) {
                    RiddleManager.saveNote(readNote((EditText)v));
                }
            }
        });

        // riddle slide detector
        findViewById(R.id.scrollView).setOnTouchListener(new View.OnTouchListener() {
            // The same handler is attached to the scroll view and to each content view so a swipe
            // starting on any of them is measured; it returns false unless a slide happened, so
            // the views still handle their own scrolling and link taps.
            public boolean onTouch(View v, MotionEvent event) {
                return onScrollViewTouch(v, event);
            }
        });
        findViewById(R.id.riddleTitle).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onScrollViewTouch(v, event);
            }
        });
        findViewById(R.id.riddleText).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onScrollViewTouch(v, event);
            }
        });
        findViewById(R.id.riddleImage).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onScrollViewTouch(v, event);
            }
        });

        // find the view
        ((TextView)findViewById(R.id.riddleTitle)).setText(riddle.title);
        // The star is shown only for resolved riddles.
        if (riddle.resolved == false) {
            findViewById(R.id.starRiddle).setVisibility(View.GONE);
        } else {
            findViewById(R.id.starRiddle).setVisibility(View.VISIBLE);
        }
        TextView tv = (TextView)findViewById(R.id.riddleText);
        // List items are flattened before HTML parsing: each <li> becomes a " - " prefix and each
        // </li> a line break.
        CharSequence finalRiddleText = Html.fromHtml(riddle.text.replaceAll("<li>", " - ").replaceAll("</li>", "<br/>"));
        // The newlines the parsed text ends with are dropped: "Text\n\n" and "Text\n" both
        // become "Text".
        while (finalRiddleText.length() > 0 && finalRiddleText.charAt(finalRiddleText.length() - 1) == '\n') {
            finalRiddleText = finalRiddleText.subSequence(0, finalRiddleText.length() - 1);
        }
        tv.setText(finalRiddleText);
        // Links inside the riddle text become clickable; background and text colours come from the
        // current MagnifyHelper theme.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setBackgroundColor(MagnifyHelper.getBackgroundColor());
        tv.setTextColor(MagnifyHelper.getTextColorPrimary());

        // image
        if (!riddle.image.isEmpty()) {
            // set image for riddle
            ((ImageView) findViewById(R.id.riddleImage)).setImageResource(getResources().getIdentifier(riddle.image, "raw", "norletro.game.com"));
        } else {
            findViewById(R.id.riddleImage).setVisibility(View.GONE);
        }

        // copyright
        if (!riddle.copyright.equals("")) {
            TextView copyrightTextView = (TextView) findViewById(R.id.copyrightText);
            copyrightTextView.setVisibility(View.VISIBLE);
            copyrightTextView.setText(Html.fromHtml(riddle.copyright));
            copyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());
            copyrightTextView.setBackgroundColor(MagnifyHelper.getBackgroundColor());
            copyrightTextView.setTextColor(MagnifyHelper.getTextColorPrimary());
        }

        // answer field
        if (riddle.answerType == RiddleManager.NUMERIC_ANSWER
                || riddle.answerType == RiddleManager.NUMERIC_MULTIPLE_ANSWER) {
            // Answer types 0 and 4 get a numeric keyboard and at most 10 characters; every other
            // type keeps the input settings from the layout.
            EditText et = ((EditText) findViewById(R.id.answer));
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(10);
            et.setFilters(fArray);
        }

        // Display note
        if (RiddleManager.riddleNoteExist()) {
            // A saved note is restored only when RiddleManager reports one for the current riddle;
            // otherwise the field keeps its layout contents.
            edNote.setText(RiddleManager.getNote());
        }

        // adView
        if (!preferences.getBoolean("prefInterstitial", false)) {
            // showBanner destroys any earlier banner, so every riddle shown in banner mode creates
            // and loads a new one.
            showBanner((LinearLayout)findViewById(R.id.adView));
        }

        // Show tips
        SystemManager.showTips(this, preferences, "slide", getString(R.string.slideTips));

        // interstitial ?
        showInterstitial();
    }

    /**
     * Shared by the valid button and the Enter key listener, which passes null; the answer is
     * always read from the current layout's answer field.
     */
    public void onValidButton(View b) {
        // stop TTS
        TTSManager.stop();

        // get the answer
        validAnswer(((EditText)findViewById(R.id.answer)).getText().toString());
    }

    public void showCalculator(MenuItem item) {
        // stop TTS
        TTSManager.stop();

        // show the calculator
        SystemManager.launchCalculator();
    }

    /**
     * The mail subject is the error title followed directly by the current riddle's title.
     */
    public void signalProblem(MenuItem item) {
        // stop TTS
        TTSManager.stop();

        // send an email
        SystemManager.sendMailToMe(getString(R.string.emailErrorTitle)+RiddleManager.getCurrentRiddle().title,
                                    getString(R.string.emailErrorContent));
    }

    /**
     * Hints are refused only when they are disabled and the riddle is still unresolved; a resolved
     * riddle always shows its hint, or the fixed no-hint text when its hint is empty.
     */
    public void showHint(MenuItem item) {
        // stop TTS
        TTSManager.stop();

        // Hints deactivated
        if (RiddleManager.hintsActivated() == false && RiddleManager.getCurrentRiddle().resolved == false) {
            SystemManager.showDialogWebView(getString(R.string.app_name), getString(R.string.helpSolutions), getString(R.string.ok), null);

        // Show hints
        } else {
            String hint;

            // Finds the text
            if (RiddleManager.getCurrentRiddle().hint.isEmpty()) {
                hint = getString(R.string.noHint);
            } else {
                hint = RiddleManager.getCurrentRiddle().hint;
            }

            // show dialog
            SystemManager.showDialogWebView(getString(R.string.hintTitle), hint, getString(R.string.ok), null);
        }
    }

    /**
     * Same gate as showHint: a resolved riddle always shows its solution, whatever the solutions
     * setting.
     */
    public void showSolution(MenuItem item) {
        // stop TTS
        TTSManager.stop();

        // Solutions deactivated
        if (RiddleManager.solutionsActivated() == false && RiddleManager.getCurrentRiddle().resolved == false) {
            SystemManager.showDialogWebView(getString(R.string.app_name), getString(R.string.helpSolutions), getString(R.string.ok), null);

        // Show solution
        } else {
            // Show official solution
            SystemManager.showDialogWebView(getString(R.string.solutionTitle), RiddleManager.getCurrentRiddle().solution, getString(R.string.ok), null);
        }
    }

    /**
     * Acts as a toggle: a tap while speech is running stops it; otherwise the riddle text is read
     * with its HTML tags removed.
     */
    public void launchTTS(MenuItem item) {
        // If text is read
        if (TTSManager.isSpeaking()) {
            // stop it
            TTSManager.stop();

        } else {
            // read text
            TTSManager.speak(SystemManager.removeHtmlTags(RiddleManager.getCurrentRiddle().text));
        }
    }

    /**
     * Empty answers are rejected before RiddleManager.validAnswer is consulted. On success the
     * dialog offers the next riddle, staying on this one (an empty listener that only closes the
     * dialog), or the list through backEvent, which also saves the note.
     */
    public void validAnswer(String answer) {
        // no answer
        if (answer.isEmpty()) {
            // error message
            SystemManager.showToastMessage(getResources().getString(R.string.noAnswer));

        // congratulations and show solution
        } else if (RiddleManager.validAnswer(answer)) {
            SystemManager.showDialogWebView3Buttons(getString(R.string.congratulations), RiddleManager.getCurrentRiddle().solution,
                                                    getString(R.string.nextRiddle),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Moves forward through the shown list, wrapping
                                                            // after the last row.
                                                            slideRiddle(false);
                                                        }
                                                    },
                                                    getString(R.string.returnRiddle),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    },
                                                    getString(R.string.returnList),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            backEvent();
                                                        }
                                                    }
            );

        // wrong answer
        } else {
            // error message
            SystemManager.showToastMessage(getResources().getString(R.string.badAnswer));
        }
    }

    /**
     * Detects a horizontal swipe across the riddle screen: the start point comes from the down
     * event, or from the first move if none was recorded, and only the release decides. Returns
     * true only when a slide to another riddle was triggered.
     */
    private boolean onScrollViewTouch(View v, MotionEvent event) {
        boolean eventHandled = false;

        // Get size of screen
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);

        switch (event.getAction()) {
            // The down event records where the swipe starts.
            case MotionEvent.ACTION_DOWN:
                eventX = event.getX();
                eventY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // If no start is recorded yet, the first move sets it; a start exactly at 0 on
                // either axis also counts as unset here.
                if (eventX == 0 || eventY == 0) {
                    eventX = event.getX();
                    eventY = event.getY();
                }
                break;

            // Only horizontal distance counts. With slideTarget 768: down at x=100 and up at x=900
            // gives 800 > 768, and since 900 >= 100 the previous riddle is shown; up at x=500
            // gives 400, so the start is reset and the event is left to the view.
            case MotionEvent.ACTION_UP:
                float movementX = Math.abs(event.getX() - eventX);
                if (movementX > slideTarget) {
                    // sliding to the right shows the previous riddle
                    slideRiddle(event.getX() >= eventX);
                    eventHandled = true;
                } else {
                    // reset event
                    eventX = 0;
                    eventY = 0;
                }
                break;
        }

        return eventHandled;
    }

    /**
     * With change true, advances prefSort through 0, 1, 2 and back to 0, commits it and sorts the
     * adapter with the new mode number; with change false it only refreshes the icon. The icon is
     * always chosen from the stored value after any change.
     */
    private void sortRiddlesList(MenuItem sortMenuItem, RiddlesListAdapter riddlesListAdapter, boolean change) {
        SharedPreferences.Editor editor;

        if (change) {
            editor = preferences.edit();
            // Cycles the mode, e.g. a stored 2 becomes (2 + 1) % 3 = 0.
            editor.putInt("prefSort", (preferences.getInt("prefSort", Sort.ALL) + 1) % 3);
            editor.commit();
        }

        // Sort icon
        switch (preferences.getInt("prefSort", Sort.ALL)) {
            // 0 shows the half star (no sorting), 1 the empty star and 2 the full star.
            case Sort.ALL: // none
                sortMenuItem.setIcon(R.drawable.ic_menu_starmid);
                break;

            case Sort.TODO: // starEmpty
                sortMenuItem.setIcon(R.drawable.ic_menu_starempty);
                break;

            case Sort.OK: // starFull
                sortMenuItem.setIcon(R.drawable.ic_menu_starfull);
                break;
        }

        if (change) {
            riddlesListAdapter.sort(preferences.getInt("prefSort", Sort.ALL));
        }
    }

    /**************************************************************************
     * Riddles management methods                                             *
     ***************************************************************************/
    public void slideRiddle(boolean previousRiddle) {
        // hide keyboard
        hideKeyboard();

        // Stop TTS
        TTSManager.stop();

        int nextPosition = -1;

        // Wraps both ways over the shown list: with 10 rows, previous from 0 goes to 9 and next
        // from 9 goes to (9 + 1) % 10 = 0. The shown list must not be empty, since its size is the
        // modulus.
        if (previousRiddle) {
            // Find previous element
            nextPosition = lastRiddlePosition-1;
            if (nextPosition < 0) {
                nextPosition = riddlesListAdapter.getShowedList().size()-1;
            }

        } else {
            // Find next element
            nextPosition = (lastRiddlePosition+1) % riddlesListAdapter.getShowedList().size();
        }

        // change the riddle
        changeRiddle(nextPosition, previousRiddle);
    }

    /**
     * A null field means the note is read from the current layout's noteEdit; backEvent and
     * changeRiddle pass null, while the focus listener passes the field itself.
     */
    public String readNote(EditText edNote) {
        String result = null;

        if (edNote == null) {
            result = ((EditText)findViewById(R.id.noteEdit)).getText().toString();
        } else {
            result = edNote.getText().toString();
        }

        return result;
    }

    /**
     * Builds a plain-text send intent whose text is the app name, the riddle title and the riddle
     * text stripped of HTML, joined by " - ".
     */
    private Intent createShareIntent() {
        // Creates the share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+" - "+
                RiddleManager.getCurrentRiddle().title+" - "+
                SystemManager.removeHtmlTags(RiddleManager.getCurrentRiddle().text));

        return shareIntent;
    }

    /******************************************************************************
     * Application exit/events methods                                            *
     ******************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventHandled = false;

        // Android system keys
        switch (keyCode) {
            // The back key is always consumed and routed to backEvent, so leaving the app from the
            // title goes through the quit confirmation instead of the system finishing the
            // activity directly.
            case KeyEvent.KEYCODE_BACK:
                backEvent();
                eventHandled = true;
                break;

            default:
                eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }

    /**
     * Moves one level up from the current screen: title or state -1 asks whether to quit, types
     * list goes to the title, riddles list to the types list, riddle to the riddles list at
     * lastRiddlePosition, and the preferences state to the title after reloading preferences.
     */
    private void backEvent() {
        // hide keyboard
        hideKeyboard();

        switch (screenState) {
            case Screen.DEFAULT:
            case Screen.TITLE:
                SystemManager.showDialogMessage(getString(R.string.app_name), getString(R.string.quit),
                                                getString(R.string.yes),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        quit();
                                                    }
                                                },
                                                getString(R.string.no),
                                                null
                );
                break;

            case Screen.TYPES_LIST:
                showTitle();
                break;

            case Screen.RIDDLES_LIST:
                showTypesList();
                break;

            case Screen.RIDDLE:
                // Speech is stopped and the note read before showRiddlesList replaces the layout,
                // because readNote(null) looks the note field up in the current layout.
                TTSManager.stop();

                RiddleManager.saveNote(readNote(null));
                findViewById(R.id.noteEdit).clearFocus();
                showRiddlesList(lastRiddlePosition);
                break;

            case Screen.PREFS:
                // Reached when preferences returned OK without a restart; the new settings are
                // applied before the title is rebuilt.
                readPreferences();
                showTitle();
                break;
        }
    }

    /**
     * newRiddlePos indexes getShowedList and must be within its range; lastRiddlePosition is kept
     * in step so later slides and the return to the list start from this riddle.
     */
    public void changeRiddle(int newRiddlePos, boolean toLeft) {
        // save the note of the riddle left, before the current riddle changes
        RiddleManager.saveNote(readNote(null));
        findViewById(R.id.noteEdit).clearFocus();

        // set current riddle
        RiddleManager.setCurrentRiddleId(riddlesListAdapter.getShowedList().get(newRiddlePos).id);

        // save the riddle position
        lastRiddlePosition = newRiddlePos;

        // show the next riddle
        showRiddle(toLeft);
    }

    public void quit() {
        finish();
    }

    /******************************************************************************
     * Ads methods                                                                *
     ******************************************************************************/
    public void showBanner(LinearLayout adLayout) {
        // Create an ad.
        if (adView != null) {
            // The previous banner is destroyed before a new one replaces it, so only one AdView is
            // alive; any old child is then cleared from the layout, and the request marks the
            // emulator as a test device.
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        // Remove previous view
        if (adLayout.getChildCount() > 0) {
            adLayout.removeAllViews();
        }

        // Add the AdView to the view hierarchy.
        adLayout.addView(adView);

        // Initiate a generic request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // Load the adView with the ad request.
        adView.loadAd(adRequest);
    }

    /**
     * Each call creates a fresh InterstitialAd and starts loading it; showInterstitial calls this
     * again right after each show because a shown interstitial is not shown again.
     */
    public void initInterstitial() {
        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);
    }

    /**
     * Shows an ad only when interstitials are enabled, one has finished loading, and more than 4
     * minutes have passed since the last one; e.g. after a show at t=1000000 ms the next can only
     * appear after t=1240000 ms. Calls that arrive too early or before loading ends do nothing.
     */
    public void showInterstitial() {
        // Interstitial activated
        if (preferences.getBoolean("prefInterstitial", false)) {

            // Show interstitial
            if (interstitial.isLoaded() && System.currentTimeMillis() > (interstitialLastTime+INTERSTITIAL_TIME)) {
                interstitial.show();
                initInterstitial();

                // Attends X minutes
                interstitialLastTime = System.currentTimeMillis();
            }
        }
    }

    /******************************************************************************
     * Other methods                                                              *
     ******************************************************************************/
    private boolean showChangelog(boolean show) {
        // Reads the changelog flag from the state table, which is expected to hold a row named
        // 'changelog'. The dialog is shown when the flag is 0 or show is true, and the flag is
        // then set to 1 even if building the message failed; the return value tells whether the
        // dialog was shown.
        boolean shown = false;

        // Show changelog for the first time
        if (DBManager.getDb() != null) {
            Cursor c = DBManager.getDb().query("state", new String[]{"state_value"},
                                                "state_name='changelog'", null, null, null, null);
            c.moveToFirst();
            if (c.getInt(0) == 0 || show) {
                try {
                    String msg = "";

                    // version with changelog
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // The message starts with the installed versionName as a bold, underlined
                    // heading, followed by the changelog text resource.
                    msg += "<p><b><u>"+version+"</u></b></p>"+
                            getResources().getString(R.string.changelogContent);
                    SystemManager.showDialogWebView(getResources().getString(R.string.changelogTitle), msg, getResources().getString(R.string.ok), null);
                    shown = true;

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // update database
                DBManager.getDb().execSQL("UPDATE state SET state_value = 1 WHERE state_name = 'changelog';");
            }

            // close cursor
            c.close();
        }

        return shown;
    }

    /**
     * Applies the stored settings, falling back to resource defaults: the theme (stored as a
     * string and parsed as an int), the hint and solution permissions held by RiddleManager, and
     * keep-screen-on. Callers run it before showTitle so the theme is in place before
     * setContentView.
     */
    public void readPreferences() {
        Resources res = getResources();

        // Set the theme of application
        MagnifyHelper.setTheme(this, Integer.parseInt(preferences.getString("prefTheme", res.getString(R.string.defaultPrefTheme))));

        // Allow show hints ?
        RiddleManager.setHintsActivated(preferences.getBoolean("prefHints", res.getBoolean(R.bool.defaultPrefHints)));

        // Allow show solutions ?
        RiddleManager.setSolutionsActivated(preferences.getBoolean("prefSolutions", res.getBoolean(R.bool.defaultPrefSolutions)));

        // Keep the screen on
        if (preferences.getBoolean("prefWakeLock", getResources().getBoolean(R.bool.defaultPrefWakeLock))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Dispatches on the request code: the TTS result goes to TTSManager. For preferences,
     * RESULT_OK with the restart extra relaunches the activity, RESULT_OK without it leaves state
     * 4 in place until back is pressed, and any other result reloads preferences and shows the
     * title. data is read only with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if TTS returns to the application
        if (requestCode == TTS_INTENT_RESULT) {
            TTSManager.activityResult(requestCode, resultCode);
        }

        // Preferences activity back
        if (requestCode == PREFERENCES_INTENT_RESULT) {
            if (resultCode == RESULT_OK) {
                boolean restartActivity = data.getBooleanExtra("restart", false);

                // Restart the activity
                if (restartActivity) {
                    // Reusing getIntent relaunches this activity as it was first started; finish
                    // runs before startActivity, and NO_ANIMATION keeps the swap from being
                    // animated.
                    Intent intent = getIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    quit();
                    startActivity(intent);
                }

            } else {
                readPreferences();
                showTitle();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed, and speech is stopped before TTSManager is shut down, so no
        // reading goes on after the activity ends.
        super.onDestroy();

        // Destruction des ads
        if (adView != null) {
            adView.destroy();
        }

        // Arrêt propre du TTS
        TTSManager.stop();
        TTSManager.shutdown();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with nothing focused it does nothing.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
