/*
 * Runs a 128×128 full-screen interface as a state machine on its own thread, in frames of at least
 * about 50 ms: the run loop dispatches on screenState and stepIndex, sets repaintNeeded, and paint
 * then draws the same state. Splash screens lead to a nine-slot main menu whose sections open
 * lists of postcard and message categories and items, a postcard viewer, a send form, recipient
 * lists, an information text and a club list. All screens share static fields: changeScreen frees
 * what the old screen loaded, resets the list geometry and soft keys, and sets stepIndex to 0 so
 * that the new screen's first frame loads its content. Key events from the platform thread become
 * bit flags, which are sampled once per frame into keysPressed, either in paint or in the loop.
 * Long jobs such as sending, loading a postcard or reading the address book run through
 * MessageSender; the loop polls its status while a pulsing heart is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the basic canvas for all application's graphic screens.
 * The canvas runs its own thread; screen management is performed in the run()
 * method.
 */
public final class SmsCanvas extends Canvas implements Navigable, Runnable {
    /**
     * Selects the screen that the run loop and paint handle: 0 to 2 splash, 3 main menu, 4 quit
     * dialog, 10 to 18 sections and lists, 20 to 23 recipients and sending, 30 and 31 text input,
     * 40 and 41 lists of a chosen category, 50 postcard view and 51 send form. The value -1 ends
     * the loop.
     */
    private static byte screenState = 0; // current state of the canvas
    /**
     * changeScreen sets this to the state being left. The send form reads it so that Back returns
     * to the main menu when the form was opened from screen 16.
     */
    static byte previousScreen = 0; // previous state of the canvas
    /**
     * Reset to 0 by every changeScreen. Step 0 of each screen loads its resources and moves on,
     * and while the step is still 0 paint draws nothing but the heart.
     */
    private static byte stepIndex = 0; // step within the current state

    /**
     * While this is true, keyPressed, keyReleased and paint return at once and the loop only
     * yields, so no screen state advances and key presses are dropped.
     */
    static boolean paused = false; // pause mode

    /**
     * Set during a frame by any step that changed what is shown. At the end of the frame it
     * decides between calling repaint with serviceRepaints and sampling the keys inside the loop.
     */
    private static boolean repaintNeeded = false;

    public static SMSMIX_InLove midlet; // midlet instance
    /**
     * Created by changeScreen for states 30 (with the current message text) and 31; dropped when
     * either state is left.
     */
    private static PageMenu pageMenu = null; // text input screen
    /**
     * Set by the constructor; changeScreen passes it to each new PageMenu.
     */
    private static SmsCanvas canvas = null; // canvas instance
    /**
     * Non-null while a MessageSender task started here is outstanding. Every start site first
     * checks that it is null, and the paths that end a wait call MessageSender.reset and clear it.
     */
    private static MessageSender progressTask = null; // background task

    // main menu resources
    private static Image menuBackImage; // menu background image
    /**
     * One image per menu slot, loaded as menu_item_0 to menu_item_8 because menuLayout holds nine
     * x,y pairs. Released when the menu is left.
     */
    private static Image[] menuItemImages; // menu icon images
    /**
     * Icon sizes kept per slot so that animateMenuItem and paint can size the pulse buffer. They
     * survive leaving the menu, unlike the images.
     */
    private static int[] menuItemWidths = null;
    private static int[] menuItemHeights = null;
    // main menu variables
    private static byte selectedMenuItem = 0; // active menu item
    /**
     * Two entries, left and right; a null entry means that key shows no label. setSoftKeys
     * rebuilds both entries on every call.
     */
    private static TextLabel[] softKeyLabels; // soft key labels
    /**
     * In the contact lists it marks the digit-key letter overlay as shown. It also makes
     * drawBackHues use background part 3 instead of part 6. The send form sets it for message
     * kinds 0 and 1, where listMode is false, so there it only selects the background part.
     */
    private static boolean quickNavActive = false; // quick navigation overlay shown
    // main menu icon positions
    private static short[] menuLayout = {
            1, 21, 44, 21, 85, 21,
            1, 67, 44, 67, 85, 67,
            1, 67, 44, 67, 85, 67
    };
    /**
     * Pixel scratch with three uses: the 32×32 translucent fill for the splash fade, the pulsing
     * copy of the selected menu icon, and a flag for showHeart, which reads heart_a only while
     * this field is null.
     */
    private static int[] backBuffer;

    // splash screen art
    private static Image splashImage = null;
    /**
     * Milliseconds gathered by the current step. The splash steps, applyFade and the menu pulse
     * all add to it, and changeScreen sets it to zero.
     */
    private static int stateTimer = 0;

    /**
     * Only the alpha byte changes, by 0x0f000000 per 50 ms step, so the black overlay goes from
     * opaque to clear in 17 steps (255 / 15) and back again.
     */
    private static int fadeColor = 0xff000000; // splash screen fade color

    /**
     * True only in the recipient, cached phone and address book lists; handleListNavigation reacts
     * to digit keys only while it is set.
     */
    private static boolean listMode = false; // list accepts quick navigation

    /**
     * Milliseconds since the last digit press; at 1000 the overlay closes and the selection jumps
     * to the chosen letter.
     */
    private static int typeTimer = 0; // quick navigation timer
    /**
     * Digit from 0 to 9 used to index KEY_LETTERS; a press of a different digit restarts the
     * letter cycle.
     */
    private static byte quickNavKey = 0; // last pressed digit key
    private static byte quickNavLength = 0; // number of letters on the key
    /**
     * Advances modulo quickNavLength on repeated presses of the same digit.
     */
    private static byte quickNavIndex = 0; // letter index on the key
    /**
     * Holds three lines, the previous, current and next letter of the key; the first line is empty
     * while the current letter is the key's first.
     */
    private static TextLabel quickNavLabel = null; // quick navigation overlay label

    private static Image flashImage; // image for flash screen
    private static Image flashButtonImage; // flash screen button

    /**
     * Horizontal strip of eleven icons of equal width. An icon is drawn by clipping to one cell
     * and shifting the strip left by the icon's index times iconWidth.
     */
    private static Image iconsImage; // list icons
    /**
     * Both stay 0 if the icons failed to load. initMenu uses iconHeight + 4 as the minimum height
     * of a row and of a title line.
     */
    private static int iconWidth = 0; // size of a list icon
    private static int iconHeight = 0;

    /**
     * Shows a one-based position, e.g. index 2 of 7 reads <3/7>. The send form reuses it for the
     * position of the message.
     */
    private static TextLabel postcardLabel; // "<index/count>" paging label

    /**
     * Centred multi-line text of the quit, information, friends, club, address book, sending and
     * failed-postcard screens; changeScreen clears it.
     */
    private static TextLabel messageLabel;

    /**
     * Text to be sent. The send form builds messageTextLabel from the formatted text and then
     * strips the formatting, and sending may append a postcard link.
     */
    static String messageText = ""; // active message

    /**
     * Three parallel labels from parseContacts: display line, phone and tag. Built empty on the
     * first entry to screen 20 and kept across screens, so recipients survive visits to the other
     * screens.
     */
    static TextLabel[] recipientsList; // list of message recipients
    /**
     * Phones read from PhoneCache on the first entry to screen 21, in the same three-label form.
     */
    static TextLabel[] phoneList; // list of cached phones
    /**
     * Same three-label form. The address book screen starts a read task while this is null and
     * builds its list from it once the task reports status 1.
     */
    static TextLabel[] addressBookList; // list of address book contacts
    /**
     * Row of the last contact added from the address book, so that the list reopens on it.
     */
    private static int addressBookSelection = 0; // last address book item used

    // content state (postcards and messages)
    static short postcardGroup = 0; // postcard category
    /**
     * Index into smsCategories. The SMS category list leaves out category 0, so list row r stands
     * for group r + 1.
     */
    private static short smsGroupIndex = 0; // message category
    /**
     * Reset to 0 when the main menu is entered; wraps around postcardCount in the viewer.
     */
    static short postcardIndex = 0; // postcard in category
    /**
     * Reset to 0 when the main menu is entered; wraps around messageCount on the send form.
     */
    private static short messageIndex = 0; // message in category

    /**
     * Size of postcardGroup, set when a postcard is opened from a list. Used for wrapping and for
     * the page label.
     */
    private static short postcardCount = 0;
    /**
     * Size of the message category, set when a message is chosen from a list.
     */
    private static short messageCount = 0;

    /**
     * One flag per row of the current list. True marks a postcard that canDownload refuses, drawn
     * with the base icon + 2; only postcard lists set any flag.
     */
    private static boolean[] notDownloadable = null; // list icon states

    /**
     * While null the viewer shows a black area; the placeholder image zagl is used when no
     * postcard data is available.
     */
    static Image postcardImage = null; // large postcard art

    // scrolling position offset
    private static int scrollOffset = 0;
    /**
     * Rows or scroll steps that fit the view: text lines on the information screen, 5-pixel steps
     * (15 of them) in the postcard viewer, and 9-pixel text lines on the send form.
     */
    private static int visibleRows = 0;
    /**
     * Fixed at 2. The postcard frame is widened by twice this value, and the image and its clip
     * are moved left by it.
     */
    private static int slideOffset = 2; // postcard frame offset

    /**
     * 1 plain text, 2 text plus postcard link, 3 MMS with the postcard. Screen 23 reads it to
     * choose the MessageSender type and whether a link is appended.
     */
    private static byte sendMode = 0;
    /**
     * Built by the send form from the formatted message text with a width of 113; cleared on
     * leaving screen 51.
     */
    private static TextLabel messageTextLabel = null; // text label of the active message

    // send form variant
    private static byte messageKind = 0;
    /**
     * Marks that a postcard is being attached, or is attached, to a text message. It makes the
     * category list show every category and the viewer offer Add instead of Send.
     */
    private static boolean hasPostcard = false;

    /**
     * Indexes themeColors and themeHueShifts; it is 5 for the quit dialog.
     */
    private static byte selectedIndex = 0; // section chosen in the main menu
    // highlight colors of the main menu sections
    private static int[] themeColors = {
            0xca2a50, 0x4d57a5, 0xca2a50,
            0x4d57a5, 0xa648a4, 0xa648a4,
            0xa648a4, 0x4d57a5, 0xca2a41
    };
    // background hue shifts of the main menu sections
    private static short[] themeHueShifts = {
            355, 240, 355, 240, 320, 320, 320, 240, 0
    };
    /**
     * Bits newly pressed in this frame (see keyCodeToFlag). updateKeyState derives them and the
     * loop clears them at the end of every frame, so each press is seen by one frame only.
     */
    private static int keysPressed = 0; // input

    /**
     * Set by keyPressed. A press replaces the whole value, and the release paths only clear bits,
     * so at most one key counts as held.
     */
    private static int keysHeld = 0;
    /**
     * keysHeld at the previous sample. A bit set both here and in keysHeld is a key still held,
     * not a new press.
     */
    private static int keysPreviousHeld = 0;
    /**
     * Keys released before any sample saw them as held. The next sample still reports the press,
     * and then keysHeld is cleared so the key does not stay held.
     */
    private static int keysReleased = 0;

    /**
     * Refreshed from FeatureSupport each time screen 21 opens; decides whether the phone input has
     * an address book row.
     */
    private static boolean addressBookAvailable = true;
    /**
     * Refreshed each time the send form opens. It adds the MMS row and lets screen 23 use send
     * type 2 for sendMode 3.
     */
    private static boolean mmsAvailable = false;

    // loaded postcard
    private static short loadedPostcardGroup = -1;
    /**
     * With loadedPostcardGroup, identifies the postcard whose data is held; -1 when there is none.
     */
    private static short loadedPostcard = -1;

    // default menu screen geometry
    private static int listX = 14;
    /**
     * initMenu moves listY down and shortens listHeight by the title height; changeScreen restores
     * these defaults.
     */
    private static int listY = 25;
    private static int listWidth = 100;
    private static int listHeight = 90;
    /**
     * Gap between listX and the row text. The send form sets it to 0, so a row there can use the
     * full list width.
     */
    private static int listPadding = 5;
    // title and menu items
    private static TextLabel titleLabel; // menu title label

    /**
     * Label whose lines are the scrolling rows. In contact lists these are the name / phone lines.
     */
    private static TextLabel scrollRows; // menu item label with horizontal scroll
    /**
     * Parallel label drawn only for the selected row and shifted by scrollPosition. initMenu
     * prints an error when its line count differs from scrollRows.
     */
    private static TextLabel scrollRowsAlt; // scroll row (on selection)
    /**
     * Rows above the scrolling list, addressed by negative selectedRow values from -staticRowCount
     * to -1.
     */
    private static TextLabel staticRows; // list of non-scrolled menu items
    private static int titleLineCount = 0; // number of title label rows
    private static int scrollRowCount = 0; // number of scroll rows
    private static int staticRowCount = 0; // number of non-scrolled rows
    private static int rowHeight = 0; // menu item row height
    /**
     * Height of one title line, at least iconHeight + 4.
     */
    private static int titleHeight = 0; // title height

    /**
     * Negative values select static rows; 0 and up select scrolling rows.
     */
    static int selectedRow = 0; // selected menu item
    /**
     * First scrolling row drawn, kept so that the selected row sits near the middle of the visible
     * rows.
     */
    private static int firstVisibleRow = 0;
    /**
     * Number of scrolling rows that fit below the static rows.
     */
    private static int visibleRowCount = 0;
    // scrolling state
    private static int scrollTimer = 0; // determines when the scroll needs to be performed

    /**
     * Width of the selected row's alt line in pixels; the horizontal scroll wraps once
     * scrollPosition reaches it.
     */
    private static int scrollLength = 0;
    /**
     * Pixels by which the selected row is shifted left; it is negative after a wrap, so the text
     * re-enters from the right.
     */
    private static int scrollPosition = 0;
    /**
     * Hue-shifted ARGB pixels of background parts back_hue_0 to back_hue_6, with their sizes and
     * screen positions in the arrays below. An entry stays null if its image failed to load.
     */
    private static int[][] backHuePixels;
    private static int[] backHueWidths;
    private static int[] backHueHeights;
    private static int[] backHueX;
    private static int[] backHueY;
    /**
     * Loaded by drawRoundedBox on first use. It holds four corners in a square grid, each
     * cornerSize pixels wide.
     */
    private static Image cornerImage = null;
    private static int cornerSize = 0;
    /**
     * Scratch for loadBackHues: hue in degrees, saturation and value from 0 to 100.
     */
    private static int hsvHue = 0;
    private static int hsvSaturation = 0;
    private static int hsvValue = 0;
    /**
     * Colour components, 0 to 255 on input and 14-bit fixed point during the conversion back.
     */
    private static int colorRed = 0;
    private static int colorGreen = 0;
    private static int colorBlue = 0; // color component scratch

    /**
     * Heart outline drawn under the pulsing heart_a pixels; loaded by showHeart and dropped by
     * hideHeart.
     */
    private static Image heartImage; // heart image
    /**
     * ARGB pixels of heart_a; applyFade rewrites their alpha every frame while the heart is
     * visible.
     */
    private static int[] heartPixels;
    private static int heartWidth, heartHeight; // heart pixel buffer

    // heart animation state
    private static boolean heartVisible = false;
    /**
     * Top of the heart image, set by showHeart so that the heart is centred on its y argument.
     */
    private static int heartY = 0;
    /**
     * Caption drawn under the heart.
     */
    private static TextLabel heartLabel = null; // heart caption label

    /**
     * Switches to full-screen mode, publishes the instance for PageMenu and starts the engine
     * thread, which begins with the first splash screen.
     */
    public SmsCanvas(SMSMIX_InLove app) {
        // basic canvas initialization
        this.setFullScreenMode(true);
        midlet = app;
        SmsCanvas.canvas = this;

        screenState = 0;
        Thread engineThread = new Thread(this);
        engineThread.start(); // start engine thread
    }

    /**
     * Maps a key code to its key flag.
     *
     * @param keyCode key code
     * @return key flag
     */
    private static int keyCodeToFlag(int keyCode) {
        // The negative codes are the arrow, fire and soft keys. Digits map to bits 8 to 17 in the
        // order 1 to 9 and then 0, so the mask 0x1ff00 covers digits 1 to 9. Any other code gives
        // 0 and matches no mask.
        switch (keyCode) {
            case -7: // right soft key
                return 0x00000020;
            case -6: // left soft key
                return 0x00000010;
            case -5: // fire
                return 0x00000080;
            case -4: // right
                return 0x00000008;
            case -3: // left
                return 0x00000004;
            case -2: // down
                return 0x00000002;
            case -1: // up
                return 0x00000001;
            case Canvas.KEY_NUM0:
                return 0x00020000;
            case Canvas.KEY_NUM1:
                return 0x00000100;
            case Canvas.KEY_NUM2:
                return 0x00000200;
            case Canvas.KEY_NUM3:
                return 0x00000400;
            case Canvas.KEY_NUM4:
                return 0x00000800;
            case Canvas.KEY_NUM5:
                return 0x00001000;
            case Canvas.KEY_NUM6:
                return 0x00002000;
            case Canvas.KEY_NUM7:
                return 0x00004000;
            case Canvas.KEY_NUM8:
                return 0x00008000;
            case Canvas.KEY_NUM9:
                return 0x00010000;
            default:
                return 0;
        }
    }

    /**
     * Response keyboard input (key pressed) and set appropriate value
     *
     * @param keyCode keystroke values
     */
    public final synchronized void keyPressed(int keyCode) {
        // Pausing drops key events, so a key pressed during a pause is never seen.
        if (paused) {
            return; // pause mode on
        }

        final int flag = keyCodeToFlag(keyCode);
        // Assignment, not OR: a new press replaces any key still marked as held.
        keysHeld = flag;

        // When a soft key is pressed while it is still marked as held at the previous sample,
        // clearing keysPreviousHeld makes the next sample report it as a new press, so a repeated
        // soft key press is not lost. This frame's pending presses are cleared too.
        if ((flag & (keysPreviousHeld & 0x00000030)) != 0) {
            keysPreviousHeld = keysPressed = 0;
        }
    }

    /**
     * Response on key released
     *
     * @param keyCode key value
     */
    public final synchronized void keyReleased(int keyCode) {
        if (paused) {
            return; // pause mode on
        }

        final int flag = keyCodeToFlag(keyCode);

        // A key already sampled as held is simply cleared. A key released before any sample is
        // recorded in keysReleased instead and stays in keysHeld, so the next sample still reports
        // one press and then clears keysHeld.
        if ((keysPreviousHeld & flag) != 0) {
            keysHeld &= ~flag;
        } else {
            keysReleased |= flag;
        }
    }

    /**
     * Tests this frame's new presses against a mask; a mask with several bits accepts any of those
     * keys, e.g. 0x1090 is 5, fire or the left soft key.
     */
    private static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports held keys rather than new presses; used for the scroll speed with left and right.
     */
    private static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs once per frame. A bit in keysHeld but not in keysPreviousHeld becomes a press: fire
     * held now (0x80) with nothing before gives keysPressed 0x80, and on the next sample it is in
     * keysPreviousHeld, so it gives 0.
     */
    private static void updateKeyState() {
        keysPressed = keysHeld & (~keysPreviousHeld);
        keysPreviousHeld = keysHeld;
    }

    /**
     * This is the canvas's main logic execution thread.
     */
    public final void run() {
        // The loop runs until screenState is -1, which the quit dialog sets, as does the
        // other-applications screen when it asks to exit.
        screenState = 0; // splash screen
        stepIndex = 0;

        // frameTime is the time since the previous iteration began. It feeds the splash timers,
        // the fades, quick navigation and row scrolling.
        long millis = System.currentTimeMillis();
        long frameTime = 0;

        // main loop
        while (screenState != -1) {
            frameTime =
                    System.currentTimeMillis() - millis;
            millis = System.currentTimeMillis();

            // While paused, the loop spins on yield without sleeping or handling input.
            if (paused) {
                Thread.yield();
                continue;
            } else {
                // The heart pulse advances before the screen logic and shares stateTimer with it.
                // applyFade returns true whenever it has pixels, so a visible heart repaints every
                // frame.
                repaintNeeded = false;

                // update animated heart
                if (heartVisible &&
                        applyFade(
                                (int) frameTime,
                                heartPixels, heartWidth, heartHeight)) {

                    repaintNeeded = true;
                }

                // determine current state
                switch (screenState) {
                    // All three splash screens run the same steps: 0 load, 1 clear the black
                    // overlay, 2 wait 2 seconds, 3 darken again, 4 go to the next screen.
                    case 0:
                    case 1:
                    case 2:
                        stateTimer += frameTime;

                        // 5, fire or the left soft key skips to step 4. The skip is not taken in
                        // step 0, before the image is loaded, or in step 4 itself.
                        if (isKeyPressed(0x00001090) && (stepIndex != 0) &&
                                (stepIndex != 4)) {
                            stepIndex = 4; // skip the splash screen
                        }

                        switch (stepIndex) {
                            case 0: { // first frame of a splash screen
                                String artName = null;

                                // The first splash also creates the ResourceReader if needed,
                                // loads content through it, and allocates the 32×32 fade buffer
                                // that paint tiles over the whole screen.
                                if (screenState == 0) {
                                    if (SMSMIX_InLove.resourceReader == null) {
                                        SMSMIX_InLove.resourceReader = new ResourceReader(midlet);
                                    }

                                    SMSMIX_InLove.resourceReader.load(
                                            (byte) 2); // read content
                                    artName = "logo";
                                    if (backBuffer == null) {
                                        backBuffer = new int[32 * 32];
                                    }
                                } else if (screenState == 1) {
                                    artName = "smsmix";
                                } else {
                                    artName = "splash";
                                }

                                splashImage = loadImage(artName);

                                // reset transparency
                                fadeColor = 0xff000000;
                                // The overlay starts opaque, so each splash begins black.
                                fillBackBuffer();

                                stateTimer = 0;
                                stepIndex = 1;

                                break;
                            }

                            case 1:
                            case 3: // fade animation
                                // Each whole 50 ms lowers the overlay alpha by 15 in step 1 and
                                // raises it in step 3. Subtracting 50 instead of zeroing the timer
                                // keeps the rest of a long frame.
                                if (stateTimer >= 50) {
                                    stateTimer -= 50;

                                    // update state
                                    fadeColor += (0x0f000000 * (stepIndex == 3 ? 1 : -1));
                                    fillBackBuffer();

                                    // Alpha reaches exactly 0 after 17 steps down and 0xff000000
                                    // after 17 steps up, because 17 × 0x0f000000 wraps to the same
                                    // int, so the equality test ends each fade.
                                    if (fadeColor ==
                                            (stepIndex == 3 ? 0xff000000 : 0x00000000)) {
                                        stepIndex++;
                                    }
                                }

                                break;

                            case 2: // wait
                                // After the wait the overlay is reset to fully clear, the start
                                // value for the step 3 darkening; paint skips the overlay during
                                // this step.
                                if (stateTimer >= 2000) {
                                    fadeColor = 0x00000000;
                                    fillBackBuffer();

                                    stateTimer = 0;

                                    stepIndex++;
                                }

                                break;

                            case 4: // splash screen is over
                                switch (screenState) {
                                    case 0:
                                        changeScreen((byte) 1);

                                        break;

                                    case 1:
                                        changeScreen((byte) 2);

                                        break;

                                    case 2:
                                        // Leaving the last splash frees the fade buffer and loads
                                        // the list icons, so iconWidth and iconHeight are known to
                                        // every later initMenu.
                                        backBuffer = null;

                                        iconsImage = loadImage("icons");
                                        if (iconsImage != null) {
                                            iconWidth = iconsImage.getWidth() / 11;
                                            iconHeight = iconsImage.getHeight();
                                        }

                                        // main menu
                                        changeScreen((byte) 3);
                                        break;

                                }

                                break;
                        }

                        break; // end of splash screen state blocks

                    case 3: {
                        switch (stepIndex) {
                            case 0:
                                // load main screen assets

                                menuBackImage = loadImage("menu_back");
                                // Nine slots, one per x,y pair of menuLayout.
                                menuItemImages = new Image[menuLayout.length / 2];
                                menuItemWidths = new int[menuLayout.length / 2];
                                menuItemHeights = new int[menuLayout.length / 2];

                                for (int i = 0; i < (menuLayout.length / 2); ++i) {
                                    menuItemImages[i] =
                                            loadImage("menu_item_" + i);

                                    menuItemWidths[i] = menuItemImages[i].getWidth();
                                    menuItemHeights[i] = ((menuItemImages[i]).getHeight());
                                }

                                // Starting the pulse from stateTimer 0 makes the selected icon
                                // fade in from alpha 0.
                                stateTimer = 0;
                                // With rebuffer true, the selected icon's pixels are copied into
                                // backBuffer before they are faded.
                                animateMenuItem((int) frameTime, selectedMenuItem, true);

                                // Entering the menu starts a new message flow, with no send mode
                                // and no postcard attached.
                                SmsCanvas.sendMode = 0;

                                hasPostcard = false;

                                // next step
                                stepIndex++;
                                repaintNeeded = true;

                                break;

                            case 1: {
                                boolean menuItemChanged = true;
                                // 4 or left and 6 or right step one slot with wrap-around; 2 or up
                                // and 8 or down jump three slots, one row of the 3×3 grid. Up from
                                // slot 1 gives -2, which becomes 9 + (-2) = 7; down from slot 7
                                // gives 10 % 9 = 1.
                                if (isKeyPressed(0x00000804)) {
                                    // previous item
                                    if (--selectedMenuItem <
                                            0) {
                                        selectedMenuItem = (byte) ((menuLayout.length >> 1) - 1);
                                    }
                                } else if (isKeyPressed(0x00002008)) {
                                    // next item
                                    if (++selectedMenuItem >=
                                            (menuLayout.length >> 1)) {
                                        selectedMenuItem = 0;
                                    }
                                } else if (isKeyPressed(0x00000201)) {
                                    // row up
                                    selectedMenuItem -= 3;

                                    if (selectedMenuItem < 0) {
                                        selectedMenuItem = (byte) ((menuLayout.length >> 1) +
                                                selectedMenuItem);
                                    }
                                } else if (isKeyPressed(0x00008002)) {
                                    // row down
                                    selectedMenuItem += 3;

                                    if (selectedMenuItem >= (menuLayout.length >> 1)) {
                                        selectedMenuItem %= (menuLayout.length >> 1);
                                    }
                                } else {
                                    menuItemChanged = false;
                                    // right soft key - exit
                                    if (isKeyPressed(0x00000020)) {
                                        selectedIndex = 5;

                                        changeScreen((byte) 4); // quit dialog
                                        break;
                                    }
                                    // Slot n opens screen 10 + n. selectedIndex keeps n, which
                                    // picks the section's colour and backdrop hue on the screens
                                    // that follow.
                                    if (isKeyPressed(0x00001090)) {
                                        selectedIndex = selectedMenuItem;

                                        switch (selectedMenuItem) {
                                            case 0: // postcard categories
                                                changeScreen(
                                                        (byte) 10);
                                                break;

                                            case 1: // message categories
                                                changeScreen((byte) 11);
                                                break;

                                            case 2:
                                                changeScreen(
                                                        (byte) 12);
                                                break;

                                            case 3:
                                                changeScreen((byte) 13);
                                                break;

                                            case 4: // flash
                                                changeScreen(
                                                        (byte) 14);
                                                break;

                                            case 5: // information
                                                changeScreen((byte) 15);
                                                break;

                                            case 6: // friends
                                                changeScreen(
                                                        (byte) 16);
                                                break;

                                            case 7: // club
                                                changeScreen((byte) 17);
                                                break;

                                            case 8: // other applications
                                                changeScreen(
                                                        (byte) 18);
                                                break;
                                        }
                                        break;
                                    }
                                }

                                // A changed slot rebuilds the pulse buffer from the new icon and
                                // restarts its timer; otherwise the current pulse just advances.
                                if (menuItemChanged) {
                                    stateTimer = 0;
                                    animateMenuItem((int) frameTime, selectedMenuItem, true);
                                    repaintNeeded = true;
                                } else {
                                    animateMenuItem((int) frameTime, selectedMenuItem, false);
                                }
                            }

                            break;
                        }
                    }

                    break;

                    case 4: { // quit

                        // Step 0 builds the backdrop and the question once. Afterwards 5, fire or
                        // the left soft key quits and the right soft key returns to the menu.
                        if (stepIndex == 0) {
                            loadBackHues(themeHueShifts[selectedIndex]);

                            messageLabel = new TextLabel("Do you really want to quit?", 0,
                                    100, (byte) 0);

                            stepIndex++;
                            repaintNeeded = true;
                        } else {
                            // right soft key pressed - no
                            if (isKeyPressed(0x00000020)) {
                                changeScreen((byte) 3); // (main menu)
                            } else {
                                if (isKeyPressed(0x00001090)) {
                                    // -1 stops the main loop, which then calls destroyApp.
                                    screenState = -1;
                                }
                            }
                        }

                    }

                    break;

                    // All six list screens share one handler; screenState selects the content.
                    case 10: // category and item lists
                    case 11:
                    case 12:
                    case 13:
                    case 40:
                    case 41:
                        handleTemplateList((int) frameTime);

                        break;

                    case 14:
                        if (stepIndex == 0) {
                            // The images are only loaded here; paint checks each of them for null.
                            flashImage = loadImage("flash");
                            flashButtonImage = loadImage("flash_btn");

                            repaintNeeded = true;
                            stepIndex++;
                        } else {
                            // Only the right soft key is handled, although changeScreen shows no
                            // soft key labels on this screen.
                            if (isKeyPressed(0x00000020)) {
                                changeScreen((byte) 3);
                            }
                        }

                        break;

                    case 15: {
                        // initialization
                        if (stepIndex == 0) {
                            // The backdrop hue comes from the section chosen in the main menu, and
                            // only when no backdrop is already built.
                            loadBackHues(themeHueShifts[selectedIndex]);

                            String mainMessage = SMSMIX_InLove.resourceReader.getInfoText();

                            messageLabel =
                                    new TextLabel(mainMessage, 0, 100, (byte) 0);
                            scrollOffset = 0;
                            // Number of lines that fit the 90-pixel text area; a line height of 11
                            // gives 8 rows.
                            visibleRows =
                                    (90 / messageLabel.getLineHeight());

                            // next step
                            stepIndex++;
                            repaintNeeded = true;
                        } else { // scroll active region
                            // A repaint is assumed here and withdrawn below when no handled key
                            // was pressed.
                            repaintNeeded = true;

                            if (isKeyPressed(0x00000201)) {
                                if (--scrollOffset < 0) {
                                    scrollOffset = 0;
                                }
                            } else if (isKeyPressed(0x00008002)) {
                                // Down stops when the last line reaches the bottom; the max keeps
                                // 0 for a text shorter than the view.
                                if (++scrollOffset >
                                        (messageLabel.lineCount - visibleRows)) {
                                    scrollOffset = Math.max(0,
                                            (messageLabel.lineCount - visibleRows));
                                }
                            } else if (isKeyPressed(0x00000020)) {
                                // quit current section
                                changeScreen((byte) 3);
                            } else {
                                repaintNeeded = false;
                            }
                        }
                    }

                    break;

                    case 16: {
                        if (stepIndex == 0) {
                            // A non-blank Friend-SMS application property skips the text screen
                            // and opens the send form with the trimmed value as the message. Kind
                            // 3 offers only plain SMS and editing.
                            final String link =
                                    AppDescriptor.getProperty(midlet, "Friend-SMS");

                            final String url =
                                    ((link != null) && !"".equals(link.trim())) ? link.trim() :
                                            null;

                            if (url == null) {
                                loadBackHues(themeHueShifts[selectedIndex]);

                                messageLabel = new TextLabel(
                                        "Your friends want to have such an application " +
                                                "as well as you do. Don't be greedy, send a link to this application " +
                                                "to all of your friends, right from this place.",
                                        0, 100, (byte) 0);

                                setSoftKeys(null, "Menu");

                                stepIndex++;
                                repaintNeeded = true;
                            } else {
                                messageText = url; // template text
                                messageKind = 3;
                                changeScreen((byte) 51);
                            }


                        } else if (isKeyPressed(0x00000020)) {
                            // right soft key - Menu pressed
                            changeScreen((byte) 3);
                        }
                    }

                    break;

                    case 17:
                        handleClubScreen((int) frameTime);
                        break;

                    case 18: {
                        if (stepIndex == 0) {
                            // AppInstallInfo.openWapPage reports whether the application must
                            // close. If it must, screenState -1 ends the loop and the break leaves
                            // the state switch.
                            boolean mustExit = AppInstallInfo.openWapPage(midlet);

                            if (mustExit) {
                                screenState = -1;
                                break;
                            }

                            loadBackHues(themeHueShifts[selectedIndex]);

                            messageLabel = new TextLabel(
                                    "Check your favourite wap-pages. " +
                                            "Other SMS-MiX applications are already there waiting for you!",
                                    0, 100, (byte) 0);

                            setSoftKeys(null, "Menu");

                            stepIndex++;
                            repaintNeeded = true;
                        } else { // check key input
                            if (isKeyPressed(0x00000020)) {
                                changeScreen((byte) 3);
                            }
                        }
                    }

                    break;

                    case 20: { // list of recipients
                        if (stepIndex == 0) {
                            loadBackHues(themeHueShifts[selectedIndex]);

                            // Created empty on the first visit and kept afterwards.
                            if (recipientsList == null) {
                                recipientsList = parseContacts("");
                            }

                            // The static rows Send (-2) and Add recipient (-1) sit above the
                            // recipients. Their display lines read name / phone, and the selected
                            // row shows the phone-only label. The selection starts on Add
                            // recipient.
                            initMenu(new TextLabel("LIST OF RECIPIENTS", 0,
                                            128, (byte) 3),
                                    new TextLabel("Send\n" +
                                            "Add recipient\n", 0, 100, (byte) 3),
                                    recipientsList[0], recipientsList[1], 90,
                                    4, -1);
                            listMode = true;

                            // next step
                            stepIndex++;
                        } else if (stepIndex == 1) {
                            // A moved selection only relabels the soft keys; the key actions in
                            // the later branches run only in frames where the selection did not
                            // change.
                            if (handleListNavigation((int) frameTime)) {
                                // update softkeys for the new selection
                                switch (selectedRow) {
                                    // Send is offered only when at least one recipient is listed.
                                    case -2:
                                        if (recipientsList[1].lineCount >=
                                                1) {
                                            setSoftKeys("Send", "Back");
                                        } else {
                                            setSoftKeys(null, "Back");
                                        }

                                        break;

                                    case -1:
                                        setSoftKeys("Add", "Back");

                                        break;

                                    default:
                                        setSoftKeys("Delete", "Back");

                                        break;
                                }
                            } else if (isKeyPressed(0x00000020)) {
                                // The right soft key goes back to the send form.
                                changeScreen((byte) 51);
                            } else if (isKeyPressed(0x00000090)) {
                                switch (selectedRow) {
                                    case -2: // send
                                        if (
                                                recipientsList[1].lineCount >=
                                                        1) {
                                            changeScreen((byte) 23); // send message
                                        }

                                        break;

                                    case -1: // add recipient
                                        changeScreen((byte) 21); // input phone
                                        break;

                                    default: { // remove recipient from list
                                        TextLabel[] lists = recipientsList;
                                        int row = selectedRow;

                                        // The row is removed from all three parallel labels so
                                        // that they stay aligned. The menu is then rebuilt, which
                                        // moves the selection back to Add recipient.
                                        if ((lists != null) && (lists.length == 3)) {
                                            if ((lists[0] != null) && (lists[1] != null) &&
                                                    (lists[2] != null)) {
                                                lists[0].removeLine(row);
                                                lists[1].removeLine(row);
                                                lists[2].removeLine(row);
                                            } else {
                                                System.out.println(
                                                        "deleteContactFromList: ERROR!!! Invalide some pointer of arrays");
                                            }
                                        } else {
                                            System.out.println(
                                                    "deleteContactFromList: ERROR!!! Invalide pointer of array");
                                        }

                                        initMenu(new TextLabel("LIST OF RECIPIENTS",
                                                        0, 128, (byte) 3),
                                                new TextLabel("Send\n" +
                                                        "Add recipient\n", 0, 100,
                                                        (byte) 3),
                                                recipientsList[0],
                                                recipientsList[1],
                                                90, 4, -1);

                                        // These soft keys match the Add recipient row that
                                        // initMenu has just selected.
                                        setSoftKeys("Add",
                                                "Back");
                                        repaintNeeded = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    break;

                    case 21: // phone input
                        handleRecipientInput((int) frameTime);

                        break;

                    case 22: // add from address book
                        // Step 0 either starts an address book read (step 3) or shows the list
                        // already read (step 1); step 2 is the message for an empty result.
                        if (stepIndex == 0) {
                            loadBackHues(themeHueShifts[selectedIndex]);

                            // address book has not been read yet
                            if (addressBookList == null) {
                                setSoftKeys(null, "Cancel");
                                showHeart(64, "Address book loading");

                                if (progressTask == null) {
                                    progressTask = new MessageSender((byte) 4); // read address book
                                }

                                stepIndex = 3;
                                repaintNeeded = true;
                            } else {
                                // This list has no static rows and reopens on the last contact
                                // taken.
                                initMenu(new TextLabel("ADD FROM ADDRESS BOOK", 0, 128,
                                                (byte) 3), null, addressBookList[0],
                                        addressBookList[1], 90, 4,
                                        addressBookSelection);
                                listMode = true;
                                // next step
                                stepIndex++;
                            }
                        } else if (stepIndex == 1) {
                            if (!handleListNavigation((int) frameTime)) {
                                if (isKeyPressed(0x00000020)) {
                                    // go to previous screen
                                    changeScreen((byte) 20);
                                } else if (isKeyPressed(0x00000090)) {
                                    // Adds the chosen name, phone and tag to the recipients;
                                    // addContact skips a phone that is already listed.
                                    addContact(recipientsList,
                                            addressBookList[0].getLine(
                                                    selectedRow),
                                            addressBookList[1].getLine(
                                                    selectedRow),
                                            addressBookList[2].getLine(
                                                    selectedRow), true);
                                    addressBookSelection = selectedRow;
                                    changeScreen((byte) 20);
                                }
                            }
                        } else if (stepIndex == 2) {
                            // go to previous screen
                            if (isKeyPressed(0x00000020)) {
                                changeScreen((byte) 20);
                            }
                        } else if (stepIndex == 3) {
                            // The right soft key cancels the read. MessageSender.reset and a
                            // cleared progressTask leave no task behind for the next start.
                            if (isKeyPressed(0x00000020)) {
                                // cancel address book loading
                                MessageSender.reset();

                                progressTask = null;
                                hideHeart();
                                changeScreen((byte) 20);
                            } else if (MessageSender.status != 0) {
                                if (MessageSender.status == 1) {
                                    setSoftKeys("Add", "Back");
                                    initMenu(new TextLabel(
                                                    "ADD FROM ADDRESS BOOK", 0, 128,
                                                    (byte) 3), null, addressBookList[0],
                                            addressBookList[1], 90, 4,
                                            addressBookSelection);
                                    listMode = true;
                                    stepIndex = 1;
                                } else {
                                    setSoftKeys(null, "Back");
                                    messageLabel =
                                            new TextLabel(
                                                    "No phone numbers found.\n" +
                                                            "Press \"Back\" to get to previous menu.",
                                                    0, 100, (byte) 0);
                                    stepIndex = 2;
                                }

                                // task completed
                                MessageSender.reset();
                                progressTask = null;
                                hideHeart();
                            }
                        }

                        break;

                    case 23: // sending the message
                        if (stepIndex == 0) {
                            // The heart is set up before the backdrop. showHeart reads the heart_a
                            // pixels only while backBuffer is null.
                            showHeart(54, "Sending message");

                            loadBackHues(themeHueShifts[selectedIndex]);

                            // sendType 1 sends text and 2 sends MMS. sendMode 2, and sendMode 3
                            // without MMS support, first append the current postcard's link to the
                            // text.
                            byte sendType = 1;

                            switch (SmsCanvas.sendMode) {
                                case 1: // text
                                    sendType = 1;
                                    break;

                                case 2: // text with link
                                    // append the postcard link to the message text
                                    SmsCanvas.messageText =
                                            SmsCanvas.messageText + " " +
                                                    SMSMIX_InLove.resourceReader.getPostcardLink(
                                                            SMSMIX_InLove.resourceReader.getPostcardId(
                                                                    postcardGroup,
                                                                    postcardIndex));

                                    sendType = 1;
                                    break;

                                case 3: // MMS
                                    if (mmsAvailable) {
                                        sendType = 2;
                                    } else {
                                        // append the postcard link to the message text
                                        SmsCanvas.messageText =
                                                SmsCanvas.messageText + " " +
                                                        SMSMIX_InLove.resourceReader.getPostcardLink(
                                                                SMSMIX_InLove.resourceReader.getPostcardId(
                                                                        postcardGroup,
                                                                        postcardIndex));

                                        sendType = 1;
                                    }
                                    break;
                            }

                            // create new send task
                            if (progressTask == null) {
                                progressTask = new MessageSender(sendType);
                            }

                            // next step
                            stepIndex++;
                            repaintNeeded = true;
                        } else if (stepIndex == 1) {
                            // The task finishing or the right soft key ends the wait. In both
                            // cases the task is reset and a result text is shown with only Menu.
                            if (MessageSender.status != 0
                                    || isKeyPressed(0x00000020)) {
                                // set message about the operation's results
                                String result = "";

                                if (MessageSender.status != 0) {
                                    // Status 1 counts as delivered; any other non-zero status
                                    // counts as a failure.
                                    result = (MessageSender.status == 1) ?
                                            "Message successfully sent" : "Message delivery failed";
                                } else {
                                    result = "Message sending aborted by user";
                                }

                                messageLabel = new TextLabel(result + ".\n" +
                                        "Press 'Menu' button.", 0, 100, (byte) 0);
                                setSoftKeys(null, "Menu");

                                // task completed
                                MessageSender.reset();
                                progressTask = null;
                                stepIndex++;
                                hideHeart();
                            }
                        } else { // return to the main menu
                            if (isKeyPressed(0x00000020)) {
                                changeScreen((byte) 3);
                            }
                        }

                        break;

                    case 50: { // loading and showing the current postcard
                        if (stepIndex == 0) {
                            // Clearing the loaded marker first means that the select key cannot
                            // open the send form until this download succeeds.
                            loadBackHues(themeHueShifts[selectedIndex]);

                            SmsCanvas.loadedPostcardGroup = -1;
                            SmsCanvas.loadedPostcard = -1;

                            // show heart while loading
                            showHeart(69, "Loading postcard");

                            if (progressTask == null) {
                                // A task of type 3 is started for the postcard shown here, and
                                // step 1 polls MessageSender.status.
                                progressTask = new MessageSender((byte) 3);
                            }

                            postcardLabel =
                                    makePageLabel(postcardIndex, postcardCount);

                            stepIndex++;
                            repaintNeeded = true;
                        } else if (stepIndex == 1) {
                            if (MessageSender.status != 0) {
                                // On success the current group and index become the loaded
                                // postcard, which the select key and paint compare against.
                                if (MessageSender.status == 1) {
                                    // image downloading complete
                                    SmsCanvas.loadedPostcardGroup = postcardGroup;
                                    SmsCanvas.loadedPostcard = postcardIndex;

                                    // Add when the postcard is being attached to a text message,
                                    // Send when it starts a new message.
                                    if (hasPostcard) {
                                        setSoftKeys("Add", "Back");
                                    } else {
                                        setSoftKeys("Send", "Back");
                                    }
                                } else {
                                    SmsCanvas.loadedPostcardGroup = -1;
                                    SmsCanvas.loadedPostcard = -1;

                                    // image download has failed
                                    postcardImage = loadImage("zagl");

                                    messageLabel =
                                            new TextLabel("Download fail.\n" +
                                                    "Please, try again!", 0, 110, (byte) 0);
                                    scrollOffset = 0;
                                    setSoftKeys("Load", "Back");
                                }

                                MessageSender.reset();
                                progressTask =
                                        null;
                                scrollOffset = 0;
                                // The postcard scrolls in 5-pixel steps. 15 steps fill the
                                // 75-pixel view and 22 steps cover 110 pixels, so scrollOffset
                                // runs from 0 to 7.
                                visibleRows = 15;

                                stepIndex++;
                                hideHeart();
                            } else {
                                // Stopping returns to the list the postcard came from: screen 12
                                // for menu slot 2, otherwise the list of the chosen category.
                                if (isKeyPressed(0x00000020)) {
                                    // stop download
                                    MessageSender.reset();
                                    progressTask =
                                            null;

                                    if (selectedIndex == 2) {
                                        changeScreen((byte) 12);
                                    } else {
                                        changeScreen((byte) 40);
                                    }

                                    hideHeart();
                                }
                            }
                        } else if (stepIndex == 2) {
                            if (isKeyPressed(0x00000020)) {
                                postcardImage = null;

                                if (selectedIndex == 2) {
                                    changeScreen((byte) 12);
                                } else {
                                    changeScreen((byte) 40);
                                }
                            } else if (isKeyPressed(0x00001090)) {
                                // Select goes to the send form only for the postcard whose data is
                                // held; any other postcard on screen is downloaded again.
                                if ((loadedPostcardGroup == postcardGroup) &&
                                        (loadedPostcard == postcardIndex)) {
                                    // postcard is loaded, go to the send form
                                    postcardImage = null;

                                    // sendMode 3 sends the postcard by MMS where that is
                                    // supported, otherwise as a link. A postcard added to a text
                                    // keeps that text (kind 1); otherwise the postcard's own text
                                    // becomes the message (kind 2).
                                    SmsCanvas.sendMode = 3;
                                    if (hasPostcard) {
                                        messageKind = 1;
                                    } else {
                                        SmsCanvas.messageText =
                                                SMSMIX_InLove.resourceReader.getPostcardTexts(
                                                        SmsCanvas.loadedPostcardGroup)[SmsCanvas.loadedPostcard];
                                        messageKind = 2;
                                    }

                                    changeScreen((byte) 51);
                                } else {
                                    // load again
                                    if ((progressTask == null)) {
                                        progressTask = new MessageSender((byte) 3);
                                    }

                                    repaintNeeded = true;

                                    showHeart(69, "Loading postcard");
                                    stepIndex = 1;
                                    setSoftKeys(null, "Back");
                                }
                            } else if (isKeyPressed(0x0000280c)) {
                                // previous/next postcard
                                short lastIndex = postcardIndex;

                                // 4 or left steps back and 6 or right steps forward, both
                                // wrapping. With 5 postcards, back from 0 gives -1 + 5 = 4, and
                                // forward from 4 gives 5 - 5 = 0.
                                if (isKeyPressed(0x00000804)) {
                                    if (--postcardIndex < 0) {
                                        postcardIndex += postcardCount;
                                    }
                                } else if (++postcardIndex >
                                        (postcardCount - 1)) {
                                    postcardIndex -= postcardCount;
                                }

                                if (lastIndex != postcardIndex) {
                                    postcardImage = null;

                                    // Coming back to the postcard whose data is held rebuilds its
                                    // image from ResourceReader.postcardData without downloading;
                                    // if that data is gone, the loaded marker is cleared.
                                    if ((loadedPostcardGroup == postcardGroup) &&
                                            (loadedPostcard == postcardIndex)) {
                                        if (SMSMIX_InLove.resourceReader.postcardData != null) {
                                            postcardImage = Image.createImage(
                                                    SMSMIX_InLove.resourceReader.postcardData, 0,
                                                    SMSMIX_InLove.resourceReader.postcardData.length);
                                            setSoftKeys("Send", "Back");
                                        } else {
                                            SmsCanvas.loadedPostcardGroup = -1;
                                            SmsCanvas.loadedPostcard = -1;
                                            postcardImage = loadImage("zagl");
                                            messageLabel = new TextLabel("Postcard not loaded", 0,
                                                    110, (byte) 0);
                                            scrollOffset = 0;
                                            setSoftKeys("Load", "Back");
                                        }
                                    } else if (SMSMIX_InLove.resourceReader.canDownload(
                                            (byte) postcardGroup, (byte) postcardIndex)) {
                                        // A postcard that canDownload accepts is fetched at once
                                        // through the step 1 wait. One it refuses shows the
                                        // placeholder with Load, and the select key then starts a
                                        // download.
                                        if (progressTask == null) {
                                            progressTask = new MessageSender((byte) 3);
                                        }

                                        showHeart(69, "Loading postcard");
                                        stepIndex = 1;
                                        setSoftKeys(null, "Back");
                                    } else {
                                        postcardImage = loadImage("zagl");
                                        messageLabel = new TextLabel("Postcard not loaded", 0,
                                                110, (byte) 0);
                                        scrollOffset = 0;
                                        setSoftKeys("Load", "Back");
                                    }

                                    postcardLabel =
                                            makePageLabel(postcardIndex, postcardCount);
                                    repaintNeeded = true;
                                }
                            } else if (isKeyPressed(0x00008203)) {
                                // scroll the postcard image
                                int lastOffset = scrollOffset;

                                // 2 or up and 8 or down move one 5-pixel step within 0 to 22 -
                                // visibleRows. A repaint is requested only when the offset
                                // changed.
                                if (isKeyPressed(0x00000201)) {
                                    if (--scrollOffset < 0) {
                                        scrollOffset = 0;
                                    }
                                } else if (isKeyPressed(0x00008002) &&
                                        (++scrollOffset > (22 - visibleRows))) {
                                    scrollOffset = Math.max(0, 22 - visibleRows);
                                }

                                if (lastOffset != scrollOffset) {
                                    repaintNeeded = true;
                                }
                            }
                        }
                    }
                    break;

                    case 51: {
                        // initialization
                        if (stepIndex == 0) {
                            loadBackHues(themeHueShifts[selectedIndex]);

                            // determine whether MMS is allowed
                            mmsAvailable = FeatureSupport.isMmsSupported();

                            // The MMS row is inserted only when MMS is supported. It shifts Edit
                            // and Delete down by one row, and the row switches below follow that
                            // layout.
                            final String addon = mmsAvailable ? "Send via MMS\n" :
                                    "";
                            // messageKind picks the rows: 0 a text message (Send, Edit, Add
                            // postcard); 1 a text with a postcard (link send, optional MMS, Edit,
                            // Delete postcard); 2 a postcard's own text (link send, optional MMS,
                            // Edit); 3 a text from the friends screen (Send, Edit).
                            final String[] items = {
                                    "Send via SMS\n" +
                                            "Edit message\n" + "Add postcard",
                                    "Send via SMS+wap-link\n" + addon +
                                            "Edit message" + "\n" +
                                            "Delete postcard",
                                    "Send via SMS+wap-link\n" + addon +
                                            "Edit message" + "\n",
                                    "Send via SMS\n" +
                                            "Edit message\n"
                            };

                            // There is no title and there are no static rows, so the option rows
                            // start at listY 25. listPadding 0 lets a row use the full 100-pixel
                            // width.
                            initMenu(null, null, new TextLabel(items[messageKind],
                                            0, 100,
                                            (byte) 3), null, 90, 4,
                                    0);
                            listPadding = 0;
                            // Kinds 0 and 1 come from a message category, so they show the
                            // <n/count> label and left or right switches the message. Kinds 2 and
                            // 3 have no category to page through.
                            if ((messageKind !=
                                    2) && (messageKind != 3)) {
                                quickNavActive = true;

                                postcardLabel =
                                        makePageLabel(SmsCanvas.messageIndex,
                                                SmsCanvas.messageCount);
                            }

                            // The label is built from the formatted text; only afterwards is
                            // messageText reduced to plain text for sending and editing.
                            messageTextLabel = new TextLabel(SmsCanvas.messageText, 0, 113, (byte) 0);
                            messageText = TextLabel.stripFormatting(messageText);
                            // The text box starts 6 pixels below the last option row and ends at y
                            // 110, holding 9-pixel lines. With three rows of 14 pixels it starts
                            // at 25 + 42 + 6 = 73 and holds (110 - 73) / 9 = 4 lines; the title
                            // term is multiplied by 0 and adds nothing.
                            visibleRows = ((listY + (scrollRowCount) * rowHeight + 1 + 5) - (titleHeight * 0));
                            visibleRows = ((110 - visibleRows) / 9);
                            // -1 means the option rows have focus. 0 and up means the text has
                            // focus, and the value is the first line shown.
                            scrollOffset = -1;

                            stepIndex++;
                        } else if (stepIndex == 1) {
                            if (isKeyPressed(0x00000003)) {
                                boolean cancel = false;
                                boolean handled = false;

                                // below the last item the arrows scroll the message text
                                if (isKeyPressed(0x00000002) &&
                                        (selectedRow >= (scrollRowCount - 1)) &&
                                        (visibleRows < messageTextLabel.lineCount)) {
                                    if ((scrollOffset + visibleRows) <
                                            messageTextLabel.lineCount) {
                                        setSoftKeys(null, "Cancel");
                                        scrollOffset++;
                                        repaintNeeded = true;
                                    }
                                } else if ((selectedRow >= (scrollRowCount - 1)) &&
                                        (scrollOffset >= 0)) {
                                    if (--scrollOffset < 0) {
                                        cancel = true;
                                    } else {
                                        setSoftKeys(null, "Cancel");
                                    }

                                    repaintNeeded = true;
                                } else {
                                    handled = handleListNavigation((int) frameTime);
                                }

                                // The soft keys follow the selected row; cancel means focus has
                                // just come back from the text.
                                if (cancel || handled) {
                                    // update softkeys
                                    switch
                                    (selectedRow) {
                                        case 0:
                                            setSoftKeys("Send", "Cancel");
                                            break;

                                        // Row 1 is the MMS send only with MMS support and a
                                        // postcard (kinds 1 and 2); otherwise it is Edit.
                                        case 1:
                                            if (mmsAvailable &&
                                                    (messageKind !=
                                                            0) && (messageKind != 3)) {
                                                setSoftKeys("Send", "Cancel");
                                            } else {
                                                setSoftKeys("Edit", "Cancel");
                                            }
                                            break;

                                        // Row 2 is Add postcard for kind 0, Edit when the MMS row
                                        // took row 1, and Delete postcard for kind 1 without MMS.
                                        case 2:
                                            if (messageKind == 0) {
                                                setSoftKeys("Add", "Cancel");
                                            } else if (mmsAvailable) {
                                                setSoftKeys("Edit", "Cancel");
                                            } else if (messageKind == 1) {
                                                setSoftKeys("Delete", "Cancel");
                                            }
                                            break;

                                        // Row 3 exists only for kind 1 with MMS, and there it
                                        // deletes the postcard.
                                        case 3:
                                            if (messageKind == 1) {
                                                setSoftKeys("Delete", "Cancel");
                                            }
                                            break;
                                    }


                                }
                            } else {
                                // Back from the friends screen (16) returns to the
                                // menu. Otherwise it goes to the postcard list for kind 2, the
                                // menu for kind 3, and the message list for kinds 0 and 1.
                                if (isKeyPressed(0x00000020)) {
                                    // quit the send form
                                    if (SmsCanvas.previousScreen ==
                                            16) {
                                        changeScreen((byte) 3);
                                    } else if (messageKind == 2) {
                                        changeScreen((byte) 40);
                                    } else if (messageKind == 3) {
                                        changeScreen((byte) 3);
                                    } else {
                                        changeScreen((byte) 41);
                                    }
                                } else if ((isKeyPressed(0x00000090)) &&
                                        (scrollOffset < 0)) {
                                    // Fire or the left soft key acts only while the rows have
                                    // focus; while the text is scrolled these keys are ignored.
                                    switch (selectedRow) {
                                        case 0: // send option
                                            // Kinds 1 and 2 carry a postcard and send it as a
                                            // link; kinds 0 and 3 send plain text. Both go to the
                                            // recipient list first.
                                            if ((messageKind != 0) && (messageKind != 3)) {
                                                // text with postcard link
                                                SmsCanvas.sendMode = 2;
                                            } else {
                                                // plain text
                                                SmsCanvas.sendMode = 1;
                                            }

                                            changeScreen((byte) 20);
                                            break;

                                        case 1: // send MMS / edit message
                                            if (mmsAvailable &&
                                                    (messageKind != 0) && (messageKind != 3)) {
                                                SmsCanvas.sendMode = 3;
                                                changeScreen((byte) 20);
                                            } else {
                                                // edit message
                                                changeScreen((byte) 30);
                                            }

                                            break;

                                        case 2: // add postcard / edit message / delete postcard
                                            // Adding a postcard sets hasPostcard, so the category
                                            // list shows every category and the viewer's select
                                            // returns here as kind 1.
                                            if (messageKind == 0) {
                                                hasPostcard = true;

                                                changeScreen((byte) 10);
                                            } else if (mmsAvailable) {
                                                // edit message
                                                changeScreen((byte) 30);
                                            } else if (messageKind == 1) {
                                                // delete the postcard
                                                messageKind = 0;
                                                // Dropping the postcard turns the form into kind 0
                                                // and reopens it, which rebuilds its rows.
                                                hasPostcard = false;

                                                changeScreen((byte) 51);
                                            }

                                            break;

                                        case 3: // delete postcard
                                            if (messageKind == 1) {
                                                messageKind = 0;
                                                hasPostcard = false;

                                                changeScreen((byte) 51);
                                            }

                                            break;
                                    }
                                } else if ((messageKind != 2) &&
                                        (messageKind != 3)) {
                                    // switching messages of the category
                                    if (isKeyPressed(0x0000280c)) {
                                        // Only kinds 0 and 1 page through messages; with 6
                                        // messages, back from 0 gives -1 + 6 = 5.
                                        short lastIndex = messageIndex;

                                        if (isKeyPressed(0x00000804)) {
                                            if (--messageIndex < 0) {
                                                messageIndex += messageCount;
                                            }
                                        } else if (++messageIndex >
                                                (messageCount - 1)) {
                                            messageIndex -= messageCount;
                                        }

                                        if (lastIndex !=
                                                messageIndex) {
                                            // update label
                                            postcardLabel =
                                                    makePageLabel(messageIndex,
                                                            messageCount);

                                            // The new message replaces the text. The label and the
                                            // visible line count are rebuilt as in step 0, and
                                            // focus returns to row 0.
                                            messageText =
                                                    SMSMIX_InLove.resourceReader.getMessages(SmsCanvas.smsGroupIndex)[SmsCanvas.messageIndex];

                                            // update text label
                                            messageTextLabel =
                                                    new TextLabel(messageText, 0, 113, (byte) 0);

                                            messageText =
                                                    TextLabel.stripFormatting(messageText);

                                            visibleRows =
                                                    ((listY + (scrollRowCount) * rowHeight + 1 +
                                                            5) -
                                                            (titleHeight * 0));
                                            visibleRows = ((110 - visibleRows) / 9);
                                            scrollOffset = -1;
                                            selectedRow = 0;

                                            // set default softkeys
                                            setSoftKeys("Send", "Cancel");

                                            repaintNeeded = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                }


                // reset key state
                keysPressed = 0;

                // repaint followed by serviceRepaints draws the frame before the loop goes on, and
                // paint itself takes the key sample; otherwise the sample is taken here.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    this.repaint(); // call paint(Graphics) method
                    this.serviceRepaints(); // for update immediately
                } else {
                    // Locked against keyPressed and keyReleased, so that no key event falls
                    // between the sample and the reset and is lost.
                    synchronized (this) {
                        updateKeyState();
                        if (keysReleased != 0) {
                            // a key was released before it was registered as held
                            keysHeld = 0;
                        }

                        keysReleased = 0;
                    }
                }

                Thread.yield();

                // slow down updates
                try {
                    // Frames shorter than 50 ms are padded with sleep, so the loop runs at most
                    // about 20 frames a second; longer frames are not shortened.
                    long duration =
                            System.currentTimeMillis() - millis;

                    if (duration < 50) {
                        Thread.sleep((50 - duration));
                    }
                } catch (Exception e) { // nothing
                }

            }
        }

        Thread.yield();

        // Reached only after screenState becomes -1; the midlet is destroyed from this thread.
        midlet.destroyApp(true);
    }

    /**
     * Clears a pending repaint request. If it runs before the loop checks repaintNeeded, that
     * frame samples the keys in the loop instead of repainting.
     */
    public static void cancelRepaint() {
        repaintNeeded = false;
    }

    /**
     * Replaces both labels on every call; null or empty text leaves that key without a label.
     */
    private static void setSoftKeys(String leftKey, String rightKey) {
        if (SmsCanvas.softKeyLabels == null) {
            SmsCanvas.softKeyLabels = new TextLabel[2];
        }

        SmsCanvas.softKeyLabels[0] = null;
        SmsCanvas.softKeyLabels[1] = null;

        if ((leftKey != null) && !leftKey.equals("")) {
            // left soft key
            SmsCanvas.softKeyLabels[0] =
                    new TextLabel(leftKey, 0, 32767,
                            (byte) 1);
        }

        if ((rightKey != null) && !rightKey.equals("")) {
            // right soft key
            SmsCanvas.softKeyLabels[1] =
                    new TextLabel(rightKey, 0, 32767,
                            (byte) 1);
        }

    }

    /**
     * screen change
     *
     * @param child id of child
     */
    static void changeScreen(byte child) {
        // First frees what the screen being left had loaded, then resets the shared list and input
        // state, and finally sets the soft keys and any per-screen state of the new screen.
        switch (screenState) {
            case 0: // splash 1
            case 1: // splash 2
            case 2: // splash 3
                splashImage = null;

                break;

            // Leaving the menu drops the icons and the pulse buffer; menuItemWidths and
            // menuItemHeights are kept.
            case 3: { // main menu
                // free main menu assets
                menuBackImage = null;

                TextLabel.releaseImages(menuItemImages);
                menuItemImages = null;

                // clear backbuffer
                backBuffer = null;
            }
            break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 40:
            case 41:
                // The icon flags belong to the list being left.
                notDownloadable = null;
                break;

            case 14: // flash
                flashImage = null;
                flashButtonImage = null;

                break;

            case 20:
            case 21:
            case 22:
                // The letter overlay belongs to the contact list screens 20 to 22.
                quickNavLabel = null;
                break;

            case 23:
                progressTask = null;

                // clear backbuffer
                backBuffer = null;

                break;

            // text input
            case 30:
            case 31:
                pageMenu = null;

                break;

            // free postcard view resources
            case 50:
                // clear backbuffer
                backBuffer = null;
                progressTask = null;
                postcardImage = null;
                break;

            // free send form resources
            case 51:
                messageTextLabel = null;
                break;

        }

        // menu rendering parameters

        SmsCanvas.listX = 14;
        // Default list area; initMenu later moves listY down and shortens listHeight by the title.
        SmsCanvas.listY = 25;
        SmsCanvas.listWidth = (100);
        SmsCanvas.listHeight = (90);
        SmsCanvas.listPadding = 5;

        // free title and menu items
        SmsCanvas.titleLabel = SmsCanvas.staticRows =
                SmsCanvas.scrollRowsAlt = SmsCanvas.scrollRows = null;

        SmsCanvas.rowHeight = 0;
        SmsCanvas.titleHeight = 0;
        SmsCanvas.titleLineCount =
                SmsCanvas.scrollRowCount = SmsCanvas.staticRowCount = 0;

        // free list state
        SmsCanvas.scrollPosition = SmsCanvas.scrollLength =
                SmsCanvas.scrollTimer = 0;

        // Clearing keysPressed below means that a press already handled before changeScreen cannot
        // trigger another action in the same frame.
        SmsCanvas.selectedRow =
                SmsCanvas.firstVisibleRow = SmsCanvas.visibleRowCount = 0;

        // reset input
        SmsCanvas.keysPressed = 0;
        SmsCanvas.quickNavActive = false;
        SmsCanvas.listMode = false;

        // state
        SmsCanvas.stateTimer = 0;
        SmsCanvas.messageLabel = null;

        // move to the new screen
        SmsCanvas.previousScreen = screenState;
        SmsCanvas.screenState = child;

        // Step 0 makes the new screen load its content on its next frame; paint draws nothing for
        // it until then.
        SmsCanvas.stepIndex = 0;

        switch (SmsCanvas.screenState) {
            case 3:
                // Returning to the menu forgets the chosen category and item.
                SmsCanvas.postcardGroup = 0;
                SmsCanvas.smsGroupIndex = 0;

                SmsCanvas.postcardIndex = 0;
                SmsCanvas.messageIndex = 0;

                // delete backdrop
                TextLabel.releaseArrays(SmsCanvas.backHuePixels);
                // Dropping the backdrop here lets the next section's loadBackHues build it again
                // with that section's hue; loadBackHues does nothing while these pixels exist.
                SmsCanvas.backHuePixels = null;
                SmsCanvas.backHueWidths = null;
                SmsCanvas.backHueHeights = null;
                SmsCanvas.backHueX = null;
                SmsCanvas.backHueY = null;

                // initiate garbage collection
                System.gc();

                SmsCanvas.setSoftKeys("Select", "Exit");

                break;

            case 4:
                SmsCanvas.setSoftKeys(
                        "Yes", "No");

                break;

            case 10:
            case 11:
                // While a postcard is being attached, Back returns to the send form instead of the
                // menu.
                if (SmsCanvas.hasPostcard) {
                    SmsCanvas.setSoftKeys("Open", "Back");
                } else {
                    SmsCanvas.setSoftKeys("Open", "Menu");
                }

                break;

            case 12:
                SmsCanvas.setSoftKeys("View", "Menu");
                break;

            case 13:
            case 41:
                SmsCanvas.setSoftKeys("Next", "Back");
                break;

            case 14:
                SmsCanvas.setSoftKeys(null, null);
                break;

            case 15:
                SmsCanvas.setSoftKeys(null, "Back");
                break;

            case 16:
            case 18:
                SmsCanvas.setSoftKeys(null, null);
                break;

            case 17:
                SmsCanvas.setSoftKeys(null, "Menu");
                break;

            case 20:
                SmsCanvas.setSoftKeys("Add", "Back");
                break;

            case 21:
                SmsCanvas.setSoftKeys("Select", "Back");
                break;

            case 22:
                SmsCanvas.setSoftKeys("Add", "Back");
                break;

            case 23:
                SmsCanvas.setSoftKeys(null, "Cancel");
                break;

            case 30:
                // PageMenu is created with mode 1 and the current message text for editing (30),
                // and with mode 2 for entering a phone number (31).
                SmsCanvas.pageMenu = new PageMenu(SmsCanvas.canvas, 1);
                PageMenu.setText(SmsCanvas.messageText);
                break;

            case 31:
                SmsCanvas.pageMenu = new PageMenu(SmsCanvas.canvas, 2);
                break;

            case 40:
                SmsCanvas.setSoftKeys("View", "Back");
                break;

            case 50:
                SmsCanvas.setSoftKeys(null, "Back");
                break;

            case 51:
                SmsCanvas.setSoftKeys("Send", "Cancel");
                break;
        }

        System.gc();
    }

    /**
     * This method is called by the system when the screen needs to be updated.
     * Draw all canvas screens
     *
     * @param g graphics
     */
    public final void paint(Graphics g) {
        // Returns without drawing while paused.
        if (paused) {
            return;
        }

        // The key sample for the frame is taken here whenever the loop asked for a repaint.
        updateKeyState();

        // nothing is drawn before the first step of a screen
        if (SmsCanvas.stepIndex != 0) {
            // determine screen as well as drawing parameters
            switch (SmsCanvas.screenState) {
                // Step 4 paints plain black. Otherwise the image is centred on white for the first
                // splash and on black for the other two.
                case 0:
                case 1:
                case 2: {
                    // background
                    if (SmsCanvas.stepIndex == 4) {
                        drawCenteredImage(g, 0, null);
                    } else if (SmsCanvas.screenState == 0) {
                        drawCenteredImage(g, 0xffffff, splashImage);
                    } else {
                        drawCenteredImage(g, 0x000000, splashImage);
                    }

                    // fade overlay
                    if ((SmsCanvas.stepIndex != 4) && (SmsCanvas.stepIndex != 2) &&
                            (SmsCanvas.backBuffer != null)) {
                        // The 128×8 strips reuse the 1024-entry fade buffer (scan length 128 × 8
                        // rows = 1024 pixels). 17 strips at y 0 to 128 are drawn with alpha, so
                        // one small buffer covers the screen.
                        for (int i = 0; i <= 128; i += 8) {
                            g.drawRGB(backBuffer, 0, 128, 0, i, 128, 8, true);
                        }
                    }

                }

                break;

                case 3: { // main menu
                    // clear screen
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);

                    // backgrounds
                    g.setClip(0, 64, 128, 7);
                    g.setColor(0);
                    g.fillRect(0, 64, 128, 7);

                    // The background image is drawn three times through clips: the top 64 rows,
                    // the bottom 17 rows, and a 40-row band from y 71 whose vertical shift depends
                    // on whether the selection is in slots 0 to 5.
                    if (SmsCanvas.menuBackImage != null) {
                        g.setClip(0, 0, 128, 64);
                        g.drawImage(SmsCanvas.menuBackImage, (128 / 2),
                                0,
                                Graphics.HCENTER |
                                        Graphics.TOP);

                        // lower part
                        g.setClip(0, 128 - 17, 128, 17);
                        g.drawImage(SmsCanvas.menuBackImage, (128 / 2),
                                152 + 16,
                                Graphics.HCENTER |
                                        Graphics.BOTTOM);

                        // middle area
                        g.setClip(0, 64 - 17 + 24, 128, 40);
                        g.drawImage(SmsCanvas.menuBackImage, (128 / 2),
                                (128 +
                                        ((SmsCanvas.selectedMenuItem <
                                                6) ? 40 : -17) - 1),
                                Graphics.HCENTER |
                                        Graphics.BOTTOM);
                    }

                    g.setClip(0, 0, 128, 128);

                    // chosen item
                    if (SmsCanvas.menuItemImages != null) {
                        // The pulsing copy of the selected icon, held in backBuffer, is drawn with
                        // alpha at the slot's position; slot n uses menuLayout entries 2n and 2n +
                        // 1.
                        if (SmsCanvas.menuItemImages[selectedMenuItem] != null) {
                            g.drawRGB(backBuffer, 0, menuItemWidths[selectedMenuItem],
                                    SmsCanvas.menuLayout[2 * selectedMenuItem],
                                    SmsCanvas.menuLayout[(2 * selectedMenuItem) + 1],
                                    menuItemWidths[selectedMenuItem], menuItemHeights[selectedMenuItem],
                                    true);
                        }

                    }
                }

                break;

                case 4: { // quit

                    drawBackHues(g, false);

                    // (128 - font height × lines) / 2 centres the text block vertically; 3 lines
                    // of 12 pixels start at y 46.
                    SmsCanvas.messageLabel.drawLines(g,
                            (128 / 2),
                            (128 -
                                    (TextLabel.fontHeights[0] *
                                            messageLabel.lineCount)) >> 1,
                            0,
                            SmsCanvas.messageLabel.lineCount - 1, 1);
                }

                break;

                case 10: // category and item lists
                case 11:
                case 12:
                case 13:
                case 40:
                case 41: {
                    drawMenuList(g);
                    // Icons are drawn at x 2 beside each visible scrolling row, centred in the row
                    // height.
                    int iconY = (SmsCanvas.rowHeight - SmsCanvas.iconHeight) >> 1;

                    int rowY = SmsCanvas.listY +
                            ((SmsCanvas.staticRowCount) * SmsCanvas.rowHeight) +
                            iconY - SmsCanvas.rowHeight;

                    int end = Math.min(SmsCanvas.firstVisibleRow +
                                    SmsCanvas.visibleRowCount,
                            SmsCanvas.scrollRowCount);

                    for (int row = SmsCanvas.firstVisibleRow; row < end;
                         ++row) {
                        // The base icon is 5 for postcard lists and 8 for message lists.
                        // Downloadable rows add 1 when the section is 1 or 3, and a postcard that
                        // canDownload refused adds 2, so a refused postcard uses icon 7.
                        int icon = 5;

                        if (SmsCanvas.screenState == 11) {
                            icon = 8;
                        } else if (SmsCanvas.screenState == 41) {
                            icon = 8;
                        } else if (SmsCanvas.screenState == 13) {
                            icon = 8;
                        }

                        if (!notDownloadable[row]) {
                            if ((SmsCanvas.selectedIndex == 1) ||
                                    (SmsCanvas.selectedIndex == 3)) {
                                icon++;
                            }
                        } else {
                            icon += 2;
                        }

                        rowY += SmsCanvas.rowHeight;

                        // Clipping to one icon cell and shifting the strip left by icon ×
                        // iconWidth shows only that icon.
                        g.setClip(2,
                                rowY, SmsCanvas.iconWidth,
                                SmsCanvas.iconHeight);
                        g.drawImage(SmsCanvas.iconsImage,
                                2 -
                                        (icon *
                                                SmsCanvas.iconWidth),
                                rowY, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(0, 0, 128, 128);
                }
                break;

                case 14: // flash
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128,
                            128);

                    if (SmsCanvas.flashImage != null) {
                        // Flash screen: white background, image centred, button anchored to the
                        // bottom-right corner.
                        g.drawImage(SmsCanvas.flashImage, ((128 - SmsCanvas.flashImage.getWidth()) >> 1),
                                ((128 - SmsCanvas.flashImage.getHeight()) >> 1),
                                Graphics.TOP | Graphics.LEFT);
                    }

                    if (SmsCanvas.flashButtonImage != null) {
                        g.drawImage(SmsCanvas.flashButtonImage,
                                128, 128,
                                Graphics.BOTTOM |
                                        Graphics.RIGHT);
                    }

                    break;

                case 15: // information
                    drawBackHues(g, false);

                    // message as paged text
                    SmsCanvas.messageLabel.drawLines(g, 14, 25, SmsCanvas.scrollOffset,
                            Math.min((SmsCanvas.scrollOffset + SmsCanvas.visibleRows),
                                    SmsCanvas.messageLabel.lineCount) - 1,
                            4);

                    // The scrollbar at x 122 spans the height of the visible rows; it is skipped
                    // when all lines fit.
                    drawScrollBar(g, SmsCanvas.messageLabel.lineCount,
                            SmsCanvas.scrollOffset, SmsCanvas.visibleRows,
                            122,
                            25,
                            SmsCanvas.visibleRows * SmsCanvas.messageLabel.getLineHeight());

                    break;

                case 16:
                case 17:
                case 18:
                    // The friends and other-applications screens show their text at step 1. The
                    // club screen shows text at steps 1, 3 and 5, only the backdrop while
                    // downloading at step 4, and its list at step 2.
                    if ((SmsCanvas.stepIndex == 1) ||
                            ((SmsCanvas.screenState == 17) &&
                                    ((SmsCanvas.stepIndex == 3) || (SmsCanvas.stepIndex == 5)))) {
                        drawBackHues(g, false);

                        // message
                        SmsCanvas.messageLabel.drawLines(g,
                                (128 / 2),
                                (128 -
                                        (TextLabel.fontHeights[0] *
                                                messageLabel.lineCount)) >> 1,
                                0,
                                SmsCanvas.messageLabel.lineCount - 1, 1);
                    } else if (SmsCanvas.stepIndex == 4) {
                        drawBackHues(g, false);
                    } else {
                        drawMenuList(g);
                    }

                    break;

                case 20: { // list of recipients
                    drawMenuList(g);

                    // Tag icons come from the third label of the recipient list.
                    if (SmsCanvas.scrollRows != null) {
                        drawRowMarkers(g,
                                SmsCanvas.recipientsList[2], 2);
                    }
                }

                break;

                case 21: { // add recipient
                    drawMenuList(g);

                    if (SmsCanvas.scrollRows != null) {
                        drawRowMarkers(g, SmsCanvas.phoneList[2], 2);
                    }
                }

                break;

                case 22: // add from address book
                    if (SmsCanvas.stepIndex == 1) {
                        drawMenuList(g);

                        if (SmsCanvas.scrollRows != null) {
                            drawRowMarkers(g,
                                    SmsCanvas.addressBookList[2], 2);
                        }
                    } else if (SmsCanvas.stepIndex == 2) {
                        drawBackHues(g, false);

                        SmsCanvas.messageLabel.drawLines(g,
                                (128 / 2),
                                (128 -
                                        (TextLabel.fontHeights[0] *
                                                messageLabel.lineCount)) >> 1,
                                0,
                                SmsCanvas.messageLabel.lineCount - 1, 1);
                    } else if (SmsCanvas.stepIndex == 3) {
                        drawBackHues(g, false);
                    }

                    break;

                case 23: // sending
                    drawBackHues(g, false);

                    if (SmsCanvas.stepIndex == 2) {
                        SmsCanvas.messageLabel.drawLines(g,
                                (128 / 2),
                                (128 -
                                        (TextLabel.fontHeights[0] *
                                                messageLabel.lineCount)) >> 1,
                                0,
                                SmsCanvas.messageLabel.lineCount - 1, 1);
                    }

                    break;

                case 50: { // postcard view
                    drawBackHues(g, true);

                    // The two font heights cancel, so the label sits at y 115, level with the soft
                    // keys.
                    postcardLabel.drawLine(g, 69,
                            115 - ((TextLabel.fontHeights[0] - TextLabel.fontHeights[0]) >> 1),
                            0, 1);

                    // frame around the postcard
                    drawRoundedBox(g, (4 - SmsCanvas.slideOffset), (27),
                            (120 + (2 * SmsCanvas.slideOffset)), (85), 5, 0,
                            0xffffff);

                    // During the download step only the frame is drawn.
                    if (SmsCanvas.stepIndex != 1) {
                        // The postcard is clipped to a 110×75 window inside the frame.
                        g.setClip(9 - SmsCanvas.slideOffset, 32, 110, 75);

                        if (SmsCanvas.postcardImage != null) {
                            // The image is drawn scrolled only while loadedPostcardGroup matches
                            // the category and either the held postcard is the current one or the
                            // current one may be downloaded. Otherwise it is drawn unscrolled,
                            // with messageLabel centred over it.
                            if ((loadedPostcardGroup == postcardGroup) &&
                                    ((loadedPostcard == postcardIndex) ||
                                            SMSMIX_InLove.resourceReader.canDownload(
                                                    (byte) postcardGroup,
                                                    (byte) postcardIndex))) {
                                // scrollOffset × 5 pixels moves the image up; the scrollbar covers
                                // 22 steps with 15 visible.
                                g.drawImage(postcardImage, 9 - SmsCanvas.slideOffset,
                                        32 - (5 * scrollOffset), Graphics.TOP | Graphics.LEFT);

                                // scrollbar along right edge of postcard
                                drawScrollBar(g, 22,
                                        SmsCanvas.scrollOffset, 15,
                                        124 - (2 * SmsCanvas.slideOffset),
                                        32, 75);
                            } else {
                                if (SmsCanvas.postcardImage != null) {
                                    g.drawImage(postcardImage, 9 - SmsCanvas.slideOffset,
                                            32, Graphics.TOP | Graphics.LEFT);
                                }

                                if (SmsCanvas.messageLabel != null) {
                                    messageLabel.drawLines(g,
                                            (128 / 2), 32 +
                                                    (75 -
                                                            (messageLabel.getLineHeight() *
                                                                    messageLabel.lineCount)) / 2,
                                            0,
                                            SmsCanvas.messageLabel.lineCount - 1, 1);
                                }
                            }
                        } else {
                            // Without an image the window is filled black.
                            g.setColor(0x000000);
                            g.fillRect(9 - SmsCanvas.slideOffset, 32,
                                    110, 75);
                        }
                    }
                }

                break;

                case 51: {
                    drawMenuList(g);

                    g.setClip(0, 0, 128, 128);

                    // page label
                    if ((messageKind != 2) &&
                            (messageKind != 3)) {
                        postcardLabel.drawLine(g, 69,
                                115 - ((TextLabel.fontHeights[0] - TextLabel.fontHeights[0]) >> 1),
                                0, 1);
                    }

                    // body text with border
                    int top = SmsCanvas.listY + (SmsCanvas.scrollRowCount * SmsCanvas.rowHeight) + 1 +
                            5;
                    // height is visibleRows lines of 9 pixels, and the shift below centres the box
                    // between its first top and y 110. With top 73 and 4 lines, 110 - 73 - 36 = 1,
                    // which shifts by 0.
                    int height = SmsCanvas.visibleRows * 9;
                    top += ((110) - top - height) >> 1;

                    drawRoundedBox(g, 2, top - 5, (128 - 5), height + 10, 5,
                            0, 0xffffff);

                    g.setClip(0, 0, 128, 128);

                    int start = Math.max(SmsCanvas.scrollOffset, 0);
                    int end = Math.min(messageTextLabel.lineCount, start + SmsCanvas.visibleRows);

                    for (int line = start; line < end; ++line) {
                        messageTextLabel.drawLine(g,
                                (2 + 5), top + (9 * (line - start)), line, 4);
                    }

                    // The bar at x 121 appears only when the text is longer than the box.
                    if (SmsCanvas.visibleRows < messageTextLabel.lineCount) {
                        drawScrollBar(g, messageTextLabel.lineCount, start,
                                SmsCanvas.visibleRows,
                                (128) - 7, top, height);
                    }
                }

                break;
            }

            // soft key labels
            if (SmsCanvas.softKeyLabels != null) {
                // The left label is drawn at x 24 and the right at x 107, both at y 115.
                if (SmsCanvas.softKeyLabels[0] != null) {
                    g.setClip(0, 0, 128, 128);
                    SmsCanvas.softKeyLabels[0].drawLine(g, 24, 115,
                            0, 1);
                }

                if (SmsCanvas.softKeyLabels[1] != null) {
                    g.setClip(0, 0, 128, 128);
                    SmsCanvas.softKeyLabels[1].drawLine(g,
                            (128 - 21),
                            115, 0, 1);
                }
            }
        }

        // progress heart
        if (SmsCanvas.heartVisible) {
            g.setClip(0, 0, 128, 128);

            // The outline is centred horizontally at heartY. The heart_a pixels are drawn over it
            // with their pulsing alpha, and the caption goes below at heartY + heartHeight.
            g.drawImage(SmsCanvas.heartImage, ((128 - SmsCanvas.heartImage.getWidth()) >> 1),
                    SmsCanvas.heartY,
                    Graphics.TOP | Graphics.LEFT);

            g.drawRGB(heartPixels, 0, heartWidth, ((128 - heartWidth) >> 1), heartY,
                    heartWidth, heartHeight, true);

            // heart caption
            heartLabel.drawLines(g, (128 / 2),
                    (heartY + heartHeight), 0, heartLabel.lineCount - 1, 1);


        }

        // reset input
        if (SmsCanvas.keysReleased != 0) {
            // Same release rule as in the loop: a key released before it was sampled is cleared
            // after this sample.
            SmsCanvas.keysHeld = 0;
        }

        SmsCanvas.keysReleased = 0;
    }

    /**
     * Writes fadeColor into every entry and requests a repaint. Each step fills two entries from
     * each end; for the 1024-entry buffer the last step, i 510 and j 513, fills entries 510 to
     * 513, so every entry is covered.
     */
    private static void fillBackBuffer() {
        // fill from both ends at once
        for (int i = 0, j = backBuffer.length - 1; i < j; i += 2, j -= 2) {
            backBuffer[i] =
                    backBuffer[i + 1] =
                            backBuffer[j] =
                                    backBuffer[j - 1] = fadeColor;
        }

        repaintNeeded = true;
    }

    /**
     * With rebuffer, the icon's ARGB pixels are copied into a new backBuffer. applyFade then
     * replaces their alpha with the current pulse value, so paint draws a fading copy of the icon
     * over the menu.
     */
    private static void animateMenuItem(int dt, int item, boolean rebuffer) {
        int width = SmsCanvas.menuItemWidths[item];
        int height = SmsCanvas.menuItemHeights[item];

        if (SmsCanvas.menuItemImages[item] == null) {
            return;
        }

        if (rebuffer) {
            backBuffer = null;
            backBuffer = new int[width * height];
            menuItemImages[item].getRGB(backBuffer, 0, width, 0, 0,
                    width, height);
        }

        repaintNeeded = applyFade(dt, backBuffer, width, height);
    }

    /**
     * Builds the phone input list: static rows for typing a number and, where supported, for the
     * address book, then the cached phones below them.
     */
    private static void handleRecipientInput(int dt) {
        if (SmsCanvas.stepIndex == 0) {
            loadBackHues(themeHueShifts[selectedIndex]);

            if (SmsCanvas.phoneList == null) {
                String[] cachedPhones = null;

                try {
                    // A failed read is treated as no cached phones.
                    cachedPhones = PhoneCache.loadPhones();
                } catch (Exception e) {
                    System.out.println(
                            "ERROR!!! Can't to read cashed phones");
                    cachedPhones = new String[0];
                }

                String cachedText = "";

                // Entries are joined without a separator, so parseContacts sees line breaks only
                // where the entries themselves contain them.
                for (int i = 0; i < cachedPhones.length; ++i) {
                    cachedText += cachedPhones[i];
                }

                phoneList = SmsCanvas.parseContacts(cachedText);
            }

            String title = "ADD RECIPIENT";
            String label = "Enter phone number\n";

            // With the address book the static rows are -2 enter number and -1 address book;
            // without it the only static row, -1, is enter number.
            addressBookAvailable = FeatureSupport.isAddressBookSupported();

            if (addressBookAvailable) {
                label += "From address book\n";
            }

            // The scrolling rows are the cached phones, with name / phone lines and the phone-only
            // label as alt; the selection starts on the last static row.
            initMenu(new TextLabel(title, 0, 128, (byte) 3),
                    new TextLabel(label, 0, 100, (byte) 3),
                    SmsCanvas.phoneList[0],
                    SmsCanvas.phoneList[1], 90, 4, -1);
            listMode = true;

            stepIndex++;
        } else if (SmsCanvas.stepIndex == 1) {
            if (handleListNavigation(dt)) {
                // update softkeys for the new selection
                switch (selectedRow) {
                    case -2:
                        if (addressBookAvailable) {
                            setSoftKeys("Enter", "Back");
                        }

                        break;

                    case -1:
                        if (addressBookAvailable) {
                            setSoftKeys("Select", "Back");
                        } else {
                            setSoftKeys("Enter", "Back");
                        }

                        break;

                    default:
                        setSoftKeys("Add", "Back");
                        break;
                }

            } else {
                // exit to previous screen
                if (isKeyPressed(0x00000020)) {
                    changeScreen((byte) 20);
                } else if (isKeyPressed(0x00000090)) {
                    switch (selectedRow) {
                        case -2: // enter phone number
                            // Row -2 exists only when there are two static rows, which is when the
                            // address book is available.
                            if (addressBookAvailable) {
                                changeScreen((byte) 31);
                            }

                            break;

                        case -1: // address book if available, otherwise phone number input
                            if (addressBookAvailable) {
                                changeScreen((byte) 22);
                            } else {
                                changeScreen((byte) 31);
                            }

                            break;

                        // A cached phone is added to the recipients, which are created empty here
                        // if they are still null.
                        default: // cached phone
                            String name = phoneList[0].getLine(
                                    selectedRow);
                            String phone = phoneList[1].getLine(
                                    selectedRow);
                            String tag = phoneList[2].getLine(
                                    selectedRow);

                            if (SmsCanvas.recipientsList == null) {
                                recipientsList = SmsCanvas.parseContacts("");
                            }

                            SmsCanvas.addContact(SmsCanvas.recipientsList,
                                    name, phone, tag, true);

                            changeScreen((byte) 20);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Step 0 builds one list from ResourceReader for the current state, showing each record by its
     * first line: category names for 10 and 11, postcard texts for 12 and 40, messages for 13 and
     * 41. Later frames navigate, go back or open the chosen entry.
     */
    private static void handleTemplateList(int dt) {
        if (stepIndex == 0) {
            loadBackHues(themeHueShifts[selectedIndex]);

            String title = "";
            String[] records = null;

            switch (SmsCanvas.screenState) {
                case 10: { // postcard categories

                    title = "POSTCARDS";

                    // When a postcard is being added to a message, every category is listed,
                    // category 0 included, so the list row equals postcardGroup.
                    if (SmsCanvas.hasPostcard) {
                        SmsCanvas.postcardGroup = 0;
                        SmsCanvas.postcardIndex = 0;

                        records = SMSMIX_InLove.resourceReader.postcardCategories;
                    } else {
                        // all categories except the first one
                        records = new String[
                                SMSMIX_InLove.resourceReader.postcardCategories.length - 1];

                        System.arraycopy(
                                SMSMIX_InLove.resourceReader.postcardCategories, 1,
                                records, 0, records.length);
                    }

                    break;
                }
                case 11: {
                    // message categories except the first one
                    title = "SMS";

                    String[] categories = SMSMIX_InLove.resourceReader.smsCategories;

                    records = new String[categories.length - 1];

                    System.arraycopy(categories, 1, records, 0, records.length);

                    break;
                }
                case 12: { // postcards of the first category
                    // Screens 12 and 13 always show category 0, which the category lists leave
                    // out.
                    postcardGroup = 0;
                    title = TextLabel.toTitle(SMSMIX_InLove.resourceReader.postcardCategories[postcardGroup]);

                    records = SMSMIX_InLove.resourceReader.getPostcardTexts(postcardGroup);

                    break;
                }
                case 13: { // messages of the first category
                    smsGroupIndex = 0;
                    title = TextLabel.toTitle(SMSMIX_InLove.resourceReader.smsCategories[smsGroupIndex]);

                    records = SMSMIX_InLove.resourceReader.getMessages(smsGroupIndex);

                    break;
                }
                case 40: { // postcards of the chosen category
                    title = TextLabel.toTitle(SMSMIX_InLove.resourceReader.postcardCategories[postcardGroup]);

                    records = SMSMIX_InLove.resourceReader.getPostcardTexts(postcardGroup);

                    break;
                }
                case 41: { // messages of the chosen category
                    title = TextLabel.toTitle(SMSMIX_InLove.resourceReader.smsCategories[smsGroupIndex]);

                    records = SMSMIX_InLove.resourceReader.getMessages(smsGroupIndex);

                    break;
                }
            }

            // first line of each record becomes a list item
            String listMessage = "";

            // The first line of each record becomes one row; a record without a line break is used
            // whole.
            for (int i = 0; i < records.length; ++i) {
                int j = records[i].indexOf('\n');

                if (j != (-1)) {
                    listMessage += (records[i].substring(0, j) + "\n");
                } else {
                    listMessage += records[i] + "\n";
                }
            }

            // create list label
            TextLabel list = new TextLabel(listMessage, 0, 96, (byte) 3);

            // The preselected row restores the earlier position: coming back from postcard 4 of a
            // category selects row 4.
            int listItem = 0;

            switch (SmsCanvas.screenState) {
                case 10:
                    // postcardGroup - 1 undoes the skipped first category. The -1 that results from
                    // index 0 (also forced while a postcard is being added) is clamped to 0 below.
                    listItem = SmsCanvas.postcardGroup - 1;

                    SmsCanvas.postcardIndex = 0;

                    break;

                case 11:
                    // Same shift as for postcards: message group g is row g - 1, and group 0 gives
                    // -1, which is clamped.
                    listItem = SmsCanvas.smsGroupIndex - 1;

                    messageIndex = 0;

                    break;

                case 12:
                case 40:
                    listItem = postcardIndex;

                    break;

                case 13:
                case 41:
                    listItem = messageIndex;

                    break;
            }

            if (listItem < 0) {
                listItem = 0;
            }

            // The title shrinks the list area. The list has no alt label, so rows wider than the
            // list do not scroll.
            initMenu(new TextLabel(title, 0, 128, (byte) 3), null, list, null, 90, 4,
                    listItem);

            // center the selected item
            SmsCanvas.firstVisibleRow = Math.min(
                    Math.max((selectedRow -
                                    (visibleRowCount / 2)) +
                            ((visibleRowCount % 2 == 0) ? 1 : 0), 0),
                    Math.max(scrollRowCount - visibleRowCount, 0));

            // All flags stay false for category and message lists; for postcard lists each
            // postcard that canDownload refuses is marked.
            SmsCanvas.notDownloadable = new boolean[records.length];

            if ((SmsCanvas.screenState == 40) ||
                    (SmsCanvas.screenState == 12)) {
                for (byte i = 0; i < notDownloadable.length; ++i) {
                    if (!SMSMIX_InLove.resourceReader.canDownload(
                            (byte) postcardGroup, i)) {
                        notDownloadable[i] = true;
                    }
                }
            }

            stepIndex++;
        } else {
            // A moved selection uses up the frame; otherwise Back and select are checked.
            if (handleListNavigation(dt)) {
                // selection changed
            } else {
                // return to previous screen
                if (isKeyPressed(0x00000020)) {
                    switch (SmsCanvas.screenState) {
                        case 10:
                            if (SmsCanvas.hasPostcard) {
                                SmsCanvas.hasPostcard = false;

                                changeScreen((byte) 51);
                            } else {
                                changeScreen((byte) 3);
                            }

                            break;

                        case 11: {
                            changeScreen((byte) 3);

                            break;
                        }

                        case 12:
                        case 13: {
                            changeScreen((byte) 3);

                            break;
                        }

                        // Back from a chosen category's postcards goes to the categories when it
                        // came from the postcards section or while attaching a postcard, otherwise
                        // to the menu.
                        case 40: {
                            if (SmsCanvas.selectedIndex == 0) {
                                changeScreen((byte) 10);
                            } else if (SmsCanvas.hasPostcard) {
                                changeScreen((byte) 10);
                            } else {
                                changeScreen((byte) 3);
                            }

                            break;
                        }

                        // Back from a chosen category's messages goes to the SMS categories for
                        // section 1, otherwise to the menu.
                        case 41: {
                            if (SmsCanvas.selectedIndex == 1) {
                                changeScreen((byte) 11);
                            } else {
                                changeScreen((byte) 3);
                            }

                            break;
                        }
                    }

                } else if (isKeyPressed(0x00001090)) {
                    switch (SmsCanvas.screenState) {
                        case 10: // postcard category chosen
                            // While attaching, category 0 is listed, so the row is the group;
                            // otherwise row r is group r + 1.
                            if (SmsCanvas.hasPostcard) {
                                postcardGroup = (short)
                                        selectedRow;
                            } else {
                                // the first category is not listed
                                postcardGroup = (short)
                                        (selectedRow + 1);
                            }

                            changeScreen((byte) 40);

                            break;

                        case 11:
                            // the first category is not listed
                            smsGroupIndex = (short) (selectedRow + 1);

                            changeScreen((byte) 41);
                            break;


                        case 12:
                        case 40:
                            // Opening a postcard records its index and its category's size, which
                            // the viewer uses for wrapping and the page label.
                            postcardIndex = (short)
                                    selectedRow;
                            postcardCount = (short)
                                    SMSMIX_InLove.resourceReader.getPostcardTexts(postcardGroup).length;

                            changeScreen((byte) 50);
                            break;

                        case 13:
                        case 41:
                            // A chosen message opens the send form as kind 0 with plain-text
                            // sending; messageCount lets the form page through the category.
                            messageIndex = (short)
                                    selectedRow;

                            final String[] msgTexts =
                                    SMSMIX_InLove.resourceReader.getMessages(smsGroupIndex);

                            messageCount = (short) msgTexts.length;

                            messageText = msgTexts[messageIndex];

                            sendMode = 1;
                            messageKind = 0;

                            changeScreen((byte) 51);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Formats a one-based <index/count> label.
     */
    private static TextLabel makePageLabel(int pageIndex,
                                           int pageCount) {
        final String label = "<" + (pageIndex + 1) + "/" + pageCount + ">";

        // page label
        return new TextLabel(label, 0, 100, (byte) 1);
    }

    /**
     * Club screen: lists releases named in application properties, shows the info of a chosen
     * release, and starts a task of type 7 for it behind the heart.
     */
    private static void handleClubScreen(int dt) {
        if (SmsCanvas.stepIndex == 0) {
            loadBackHues(themeHueShifts[selectedIndex]);

            final String[] items = new
                    String[9];
            String name = null;
            String code = null;

            int i = 1;
            // Reads Release-Code-1, -2 and so on until a code is missing or blank, or eight codes
            // have been read, storing the name of each release that has a code.
            do {
                name = AppDescriptor.getProperty(midlet,
                        "Release-Name-" + i);

                code = AppDescriptor.getProperty(midlet,
                        "Release-Code-" + i);

                if ((code != null) && "".equals(code.trim())) {
                    code = null;
                } else if (code != null) {
                    items[i - 1] = name;
                }

                ++i;
            } while ((code != null) && (i < 9));

            // All eight present: the loop stops at i = 9 with no code missing, so count one on.
            if (code != null) {
                ++i;
            }

            // The count is i - 2. If codes 1 and 2 are present and 3 is missing, i ends at 4 and
            // there are 2 names; if the first code is missing, i ends at 2 and no list is built.
            final String[] releaseNames = (i == 2) && (code == null) ? null :
                    new String[i - 2];

            if (releaseNames != null) {
                System.arraycopy(items, 0, releaseNames, 0, i - 2);
            }

            // Without releases a fixed text is shown at step 1; otherwise the names form a list at
            // step 2.
            if ((releaseNames == null) || (releaseNames.length == 0)) {
                messageLabel = new TextLabel("You can download lots of other SMS-MiX " +
                        "applications by Example Mobile at the same web- of wap-pages as \"SMS-MiX: " +
                        "In Love\".", 0, 100, (byte) 0);

                repaintNeeded = true;

                stepIndex = 1;
            } else {
                // release names as a list
                String seq = "";

                for (int n = 0; n < releaseNames.length; ++n) {
                    seq += releaseNames[n] + "\n";
                }

                TextLabel clubsLabel = new TextLabel(seq, 0, 96, (byte) 3);

                initMenu(new TextLabel("CLUB", 0, 128, (byte) 3), null, clubsLabel, null, 90,
                        4, 0);

                setSoftKeys("Select", "Menu");
                stepIndex = 2;
            }


        } else if ((stepIndex == 1) || (stepIndex == 2)) {
            if (isKeyPressed(0x00000020)) {
                changeScreen((byte) 3);
            } else if ((stepIndex == 2) && !handleListNavigation(dt)) {
                if (isKeyPressed(0x00000090)) {
                    // The release number is the row plus one, matching the property suffix.
                    messageLabel =
                            new TextLabel(
                                    AppInstallInfo.getReleaseInfo(midlet,
                                            (short) (selectedRow +
                                                    1)), 0, 100, (byte) 0);

                    setSoftKeys("Download", "Back");

                    repaintNeeded = true;

                    stepIndex = 3;
                }
            }
        } else if (stepIndex == 3) { // release info shown
            // Back reopens the club screen from step 0. Fire or the left soft key starts the
            // download task and shows the heart.
            if (isKeyPressed(0x00000020)) {
                changeScreen((byte) 17);
            } else if (isKeyPressed(0x00000090)) {
                showHeart(54, "Sending message");

                if (progressTask == null) {
                    progressTask = new MessageSender((byte) 7);
                }

                setSoftKeys(null, "Cancel");
                stepIndex = 4;
                repaintNeeded = true;
            }

        } else if (stepIndex == 4) { // waiting for the task

            // Cancel stops waiting for the task and goes back to the list.
            if (isKeyPressed(0x00000020)) {
                MessageSender.reset();
                progressTask = null;
                hideHeart();
                changeScreen((byte) 17);
                return;
            }

            // Success returns to the menu. Failure shows the release info again at step 5, where
            // only Back is handled.
            if (MessageSender.status != 0) {
                if (MessageSender.status == 1) {
                    MessageSender.reset();
                    progressTask = null;
                    hideHeart();

                    changeScreen((byte) 3);
                } else {
                    MessageSender.reset();
                    progressTask = null;

                    messageLabel =
                            new TextLabel(
                                    AppInstallInfo.getReleaseInfo(midlet,
                                            (short) (selectedRow +
                                                    1)), 0, 100, (byte) 0);

                    stepIndex = 5;

                    hideHeart();
                }
            }

        } else if (stepIndex == 5) {
            if (isKeyPressed(0x00000020)) {
                changeScreen((byte) 3);
            }
        }

    }

    /**
     * Input has three lines per contact: name, phone, tag. Returns three parallel labels. The
     * first holds "name / phone", or just the phone when the name is "No name"; the second the
     * phone alone; the third the tags. A trailing incomplete record is ignored, e.g. 7
     * lines give 2 contacts.
     */
    static TextLabel[] parseContacts(String seq) {
        // records of three lines each
        final String[] lines = TextLabel.split(seq, "\n");

        String name = "";
        String phone = "";
        String tag = "";

        for (int i = 0; i < (lines.length / 3); ++i) {
            String label = lines[i * 3]; // name record

            if (label.trim().equals("No name")) {
                label = "";
            } else {
                label += " / ";
            }

            name += label + lines[(i * 3) + 1] + "\n";

            phone += lines[(i * 3) + 1] + "\n";

            tag += lines[(i * 3) + 2] + "\n";
        }

        TextLabel[] labels = new TextLabel[3];

        labels[0] =
                new TextLabel(name, 0, 96, (byte) 3);
        labels[1] =
                new TextLabel(phone, 0, 96, (byte) 1);
        labels[2] =
                new TextLabel(tag, 0, 96, (byte) 1);

        return labels;
    }

    /**
     * Appends one contact to three parallel labels and keeps them aligned. Returns false without
     * adding anything when lists does not hold three labels or the trimmed phone is already
     * listed; adding 12345 twice leaves one row.
     */
    static boolean addContact(TextLabel[] lists, String name,
                              String phone, String tag, boolean silentInsert) {
        if ((lists == null) || (lists.length != 3)) {
            System.out.println(
                    "addContactInList: ERROR!!! Invalide pointer of array");
            return false;
        }

        name = name.trim();
        phone = phone.trim();
        tag = tag.trim();

        // check phone number not in list
        for (int i =
             0;
             i < lists[1].lineCount; ++i) {
            if (phone.equals(lists[1].getLine(i).trim())) {
                return false;
            }
        }

        // add contact
        lists[0].addLine(name, true);
        lists[1].addLine(phone, true);
        lists[2].addLine(tag, true);

        return true;
    }

    /**
     * Sets up a list screen: an optional title, static rows addressed by negative indexes, and
     * scrolling rows with an optional alt label for the selected row. With iconHeight 10, a
     * one-line title and two static rows of 14 pixels, listY is 39, listHeight is 76 and
     * visibleRowCount is (76 - 28) / 14 = 3.
     */
    private static void initMenu(TextLabel titleLabel,
                                 TextLabel staticItems, TextLabel row, TextLabel rowAlt, int height,
                                 int padding, int selected) {
        // With neither kind of row there is nothing to select, so the previous list state is kept.
        if ((row == null) && (staticItems == null)) {
            System.out.println(
                    "initMenuCommon: ERROR!!! Scrolled and Static Items is null");
            return;
        }

        SmsCanvas.scrollRows = row;
        SmsCanvas.scrollRowsAlt = rowAlt;
        SmsCanvas.scrollRowCount = 0;

        int scrollRowHeight = 0;

        if (SmsCanvas.scrollRows != null) {
            if ((SmsCanvas.scrollRowsAlt != null) &&
                    (SmsCanvas.scrollRows.lineCount !=
                            SmsCanvas.scrollRowsAlt.lineCount)) {
                System.out.println("initMenuCommon: ERROR!!! Defferent amount " +
                        "of lines in Scrolled Rows: row = " + SmsCanvas.scrollRows.lineCount +
                        "; row2 = " + SmsCanvas.scrollRowsAlt.lineCount);
            }

            SmsCanvas.scrollRowCount = row.lineCount;
            scrollRowHeight = row.getLineHeight();
        }

        SmsCanvas.titleLabel = titleLabel;
        // A title line is at least iconHeight + 4 pixels high.
        SmsCanvas.titleHeight = SmsCanvas.iconHeight + 4;
        SmsCanvas.titleLineCount = 0;

        if (SmsCanvas.titleLabel != null) {
            SmsCanvas.titleLineCount =
                    SmsCanvas.titleLabel.lineCount;

            SmsCanvas.titleHeight = Math.max(SmsCanvas.titleHeight,
                    SmsCanvas.titleLabel.getLineHeight());
        }

        SmsCanvas.staticRows = staticItems;
        SmsCanvas.staticRowCount = 0;

        int staticRowHeight = 0;

        if (SmsCanvas.staticRows != null) {
            SmsCanvas.staticRowCount = staticRows.lineCount;
            staticRowHeight = staticRows.getLineHeight();
        }

        // All rows share one height: the taller of the two labels' line heights, or the icon
        // height plus 4 if that is larger.
        SmsCanvas.rowHeight = Math.max(Math.max(staticRowHeight, scrollRowHeight),
                iconHeight + 4);

        // list area below the title
        SmsCanvas.listHeight = 90 - (SmsCanvas.titleHeight * SmsCanvas.titleLineCount);
        SmsCanvas.listY = 25 + (SmsCanvas.titleHeight *
                SmsCanvas.titleLineCount);

        // calculate number of display lines
        SmsCanvas.visibleRowCount = ((SmsCanvas.listHeight -
                (SmsCanvas.staticRowCount * SmsCanvas.rowHeight)) / SmsCanvas.rowHeight);

        // The caller's selection is taken as given; firstVisibleRow starts at 0 and is centred by
        // the caller or on the next navigation.
        SmsCanvas.selectedRow = selected;
        SmsCanvas.firstVisibleRow = 0;

        SmsCanvas.repaintNeeded = true;
        SmsCanvas.scrollTimer = 0;
    }

    /**
     * Handles up and down, digit quick navigation in listMode lists, and the horizontal scroll of
     * the selected row. Returns true only when selectedRow changed.
     */
    private static boolean handleListNavigation(int dt) {
        boolean changes = false;
        int lineNumber = SmsCanvas.selectedRow;

        // list item selection
        if (isKeyPressed(0x00000003)) {
            // Down past the last scrolling row wraps to the first static row (or row 0); up past
            // the first static row wraps to the last scrolling row. With 2 static rows and 3
            // recipients the rows run -2, -1, 0, 1, 2, and down from 2 gives -2.
            if (isKeyPressed(0x00000002)) {
                if (++SmsCanvas.selectedRow >=
                        SmsCanvas.scrollRowCount) {
                    SmsCanvas.selectedRow = -SmsCanvas.staticRowCount;
                }
            } else { // move selection up
                if (--SmsCanvas.selectedRow < -SmsCanvas.staticRowCount) {
                    SmsCanvas.selectedRow = SmsCanvas.scrollRowCount - 1;
                }

            }

            if (SmsCanvas.listMode) {
                SmsCanvas.quickNavActive = false;
            }
        } else if (SmsCanvas.listMode) {
            // quick navigation by digit keys
            if (isKeyPressed(0x0001ff00)) {
                SmsCanvas.typeTimer = 0;

                if (!SmsCanvas.quickNavActive) {
                    SmsCanvas.quickNavKey = 0;
                    SmsCanvas.quickNavIndex = 0;
                }

                SmsCanvas.quickNavActive = true;

                int key;

                if (isKeyPressed(0x00000200)) {
                    key = 2;
                } else if (isKeyPressed(0x00000400)) {
                    key = 3;
                } else if (isKeyPressed(0x00000800)) {
                    key = 4;
                } else if (isKeyPressed(0x00001000)) {
                    key = 5;
                } else if (isKeyPressed(0x00002000)) {
                    key = 6;
                } else if (isKeyPressed(0x00004000)) {
                    key = 7;
                } else if (isKeyPressed(0x00008000)) {
                    key = 8;
                } else if (isKeyPressed(0x00010000)) {
                    key = 9;
                } else if (isKeyPressed(0x00000100)) {
                    key = 1;
                } else if (isKeyPressed(0x00020000)) {
                    key = 0;
                } else {
                    System.out.println("ERROR!!! controlListQuickNav:");
                    key = 0;
                }

                // A new digit starts at its first letter. The same digit again steps to the next
                // letter, wrapping at the key's letter count.
                if (key != SmsCanvas.quickNavKey) {
                    SmsCanvas.quickNavKey = (byte) key;
                    SmsCanvas.quickNavIndex = 0;
                    SmsCanvas.quickNavLength = (byte)
                            KEY_LETTERS[key].length();
                } else {
                    SmsCanvas.quickNavLength = (byte)
                            KEY_LETTERS[key].length();
                    SmsCanvas.quickNavIndex =
                            (byte) ((quickNavIndex + 1) %
                                    quickNavLength);
                }

                // previous, current and next letter
                String letters = "";

                // Builds the previous, current and next letters with wrap-around: for a
                // three-letter key at index 2 the lines are letters 1, 2 and 0. At index 0 the
                // first line is left empty.
                for (int i = 0; i < 3; ++i) {
                    int letterIndex = i +
                            SmsCanvas.quickNavIndex - 1;

                    if (letterIndex >= 0) {
                        letters += KEY_LETTERS[
                                SmsCanvas.quickNavKey].charAt(letterIndex % SmsCanvas.quickNavLength);
                    }

                    letters += "\n";
                }

                SmsCanvas.quickNavLabel = new TextLabel(letters, 0, 100, (byte) 0);

                SmsCanvas.repaintNeeded = true;
            } else if (SmsCanvas.quickNavActive) {
                // After 1000 ms without a digit the overlay closes and the selection jumps to the
                // row that findLine returns for the letter; -1 leaves the selection unchanged.
                SmsCanvas.typeTimer += dt;

                if (SmsCanvas.typeTimer >= 1000) {
                    SmsCanvas.quickNavActive = false;
                    SmsCanvas.repaintNeeded = true;

                    // jump to the first row starting with the chosen letter
                    final char ch = KEY_LETTERS[SmsCanvas.quickNavKey].charAt(SmsCanvas.quickNavIndex);
                    final int row = SmsCanvas.scrollRows.findLine(ch);

                    if (row != -1) {
                        SmsCanvas.selectedRow = row;
                    }
                }
            }


        }

        // center on selected item
        SmsCanvas.firstVisibleRow = Math.min(Math.max(
                        (SmsCanvas.selectedRow -
                                (SmsCanvas.visibleRowCount / 2)) +
                                ((SmsCanvas.visibleRowCount %
                                        2 == 0) ? 1 : 0),
                        0),
                Math.max((SmsCanvas.scrollRowCount - SmsCanvas.visibleRowCount),
                        0));

        // The firstVisibleRow computed above is selectedRow - visibleRowCount / 2, plus 1 for an
        // even count, clamped to 0 … scrollRowCount - visibleRowCount. With 5 visible rows out of
        // 10 and row 7 selected, rows 5 to 9 are shown; a selected static row always gives 0.
        if (lineNumber != SmsCanvas.selectedRow) {
            SmsCanvas.repaintNeeded = true;

            // restart the horizontal scroll of the selected row
            if ((SmsCanvas.selectedRow >= 0) &&
                    (SmsCanvas.scrollRowsAlt != null)) {
                SmsCanvas.scrollPosition = SmsCanvas.scrollTimer = 0;
                // A newly selected scrolling row starts unshifted, and the width of its alt line
                // sets where the scroll wraps.
                SmsCanvas.scrollLength = SmsCanvas.scrollRowsAlt.getLineWidth(
                        SmsCanvas.selectedRow);
            }

            changes = true;
        }

        // left/right held changes the scroll speed
        int speedChange = 0;

        // Holding left speeds the scroll to 7 pixels per tick; holding right gives -1, which moves
        // the text slowly back.
        if (isKeyHeld(0x00000004)) {
            speedChange = 3;
        } else if (isKeyHeld(0x00000008)) {
            speedChange = -5;
        }

        // scroll the selected row if it is wider than the list
        if (SmsCanvas.selectedRow >= 0) {
            // Only a row whose alt line is wider than the list width minus padding scrolls; with
            // the default geometry that width is 95 pixels.
            final int w = (SmsCanvas.listWidth - SmsCanvas.listPadding);

            if ((SmsCanvas.scrollRowsAlt != null) &&
                    (SmsCanvas.scrollRowsAlt.getLineWidth(
                            SmsCanvas.selectedRow) > w)) {
                SmsCanvas.scrollTimer += dt;

                final int time = 80;

                if (SmsCanvas.scrollTimer >= time) {
                    // Each whole 80 ms moves the text by speed + 4 pixels, 4 by default, and the
                    // remainder of the timer is kept.
                    SmsCanvas.scrollPosition +=
                            (speedChange + 4) * (SmsCanvas.scrollTimer / time);

                    // Past the end the position drops by length + w, so the line re-enters from
                    // the right. With length 150, w 95 and position 152 the result is -93, and the
                    // line is drawn at 19 + 93 = 112 for listX 14 and padding 5.
                    if (SmsCanvas.scrollPosition >= SmsCanvas.scrollLength) {
                        // start again from the right edge
                        SmsCanvas.scrollPosition -=
                                SmsCanvas.scrollLength + w;
                    }

                    SmsCanvas.scrollTimer %= time;
                    SmsCanvas.repaintNeeded = true;
                }
            }
        }

        return changes;
    }

    /**
     * Draws a list screen: backdrop, title, highlight bar, static rows, visible scrolling rows,
     * scrollbar and, in listMode, the quick navigation overlay. All positions follow the geometry
     * that initMenu set.
     */
    private static void drawMenuList(Graphics g) {
        drawBackHues(g, SmsCanvas.quickNavActive);

        if (SmsCanvas.titleLabel != null) {
            SmsCanvas.titleLabel.drawLinesSpaced(g, (128 / 2),
                    SmsCanvas.listY -
                            (SmsCanvas.titleHeight *
                                    SmsCanvas.titleLineCount), 0,
                    SmsCanvas.titleLineCount - 1, 1, titleHeight);
        }

        int rowsY = SmsCanvas.listY +
                (SmsCanvas.rowHeight * SmsCanvas.staticRowCount);
        // The highlight colour is the section's entry in themeColors.
        int highlightColor = SmsCanvas.themeColors[SmsCanvas.selectedIndex];

        // selected line (hidden while the message text is scrolled)
        if (!((SmsCanvas.screenState == 51) &&
                (SmsCanvas.scrollOffset >= 0))) {
            g.setClip(0, 0, 128, 128);
            // Static rows have negative indexes, and firstVisibleRow is then 0. Row -2 with 2
            // static rows therefore lands at rowsY - 2 × rowHeight, which is listY.
            int rowY = rowsY +
                    ((selectedRow - firstVisibleRow) * rowHeight);
            g.setColor(highlightColor);
            // The bar is 118 pixels wide, with a white frame whose right end is rounded by the
            // short lines at x 117 and 118.
            g.fillRect(0, rowY + 1, 118,
                    rowHeight - 2);

            // frame with rounded right end
            g.setColor(0xffffff);
            g.drawLine(0, rowY, 116,
                    rowY);
            g.drawLine(0, rowY + rowHeight - 1, 116,
                    rowY + rowHeight - 1);
            g.drawLine(118, rowY + 2, 118, rowY + rowHeight - 3);
            g.drawLine(117, rowY + 1, 117,
                    rowY + 1);
            g.drawLine(117,
                    rowY + rowHeight - 2, 117, rowY + rowHeight - 2);
        }

        // static list items
        if (SmsCanvas.staticRows != null) {
            g.setClip(0, 0, 128, 128);

            // item rows are vertically centered
            final int offset = (rowHeight - staticRows.getLineHeight()) >> 1;

            // Each static row is drawn at rowHeight spacing and centred vertically by offset.
            SmsCanvas.staticRows.drawLinesSpaced(g, SmsCanvas.listX, SmsCanvas.listY +
                            offset, 0,
                    SmsCanvas.staticRowCount -
                            1, 4, SmsCanvas.rowHeight);
        }

        if (scrollRows != null) {
            // rowY starts one row above the first scrolling row because the loop adds rowHeight
            // before each draw.
            final int offset = (rowHeight - scrollRows.getLineHeight()) >> 1;
            int rowY = SmsCanvas.listY +
                    ((SmsCanvas.staticRowCount) * SmsCanvas.rowHeight) + offset -
                    SmsCanvas.rowHeight;
            int end = Math.min(SmsCanvas.firstVisibleRow +
                    SmsCanvas.visibleRowCount, SmsCanvas.scrollRowCount);

            for (int i = SmsCanvas.firstVisibleRow; i < end; i++) {
                rowY += SmsCanvas.rowHeight;

                // The clip keeps a horizontally scrolled row inside the list area.
                g.setClip(SmsCanvas.listX + SmsCanvas.listPadding, SmsCanvas.listY,
                        (SmsCanvas.listWidth - SmsCanvas.listPadding),
                        SmsCanvas.listHeight);

                // the selected row is drawn scrolled
                if ((SmsCanvas.selectedRow >= 0) && (i ==
                        SmsCanvas.selectedRow) &&
                        (SmsCanvas.scrollRowsAlt != null)) {
                    // The selected row shows its alt line, moved left by scrollPosition.
                    SmsCanvas.scrollRowsAlt.drawLine(g, ((SmsCanvas.listX +
                                    SmsCanvas.listPadding) -
                                    SmsCanvas.scrollPosition), rowY,
                            i,
                            4);
                } else {
                    SmsCanvas.scrollRows.drawLine(g, SmsCanvas.listX +
                            SmsCanvas.listPadding, rowY, i, 4);
                }
            }
        }

        // scroll
        drawScrollBar(g, SmsCanvas.scrollRowCount, Math.max(
                        (SmsCanvas.selectedRow -
                                (SmsCanvas.visibleRowCount / 2)) +
                                ((SmsCanvas.visibleRowCount % 2 ==
                                        0) ? 1 : 0), 0), SmsCanvas.visibleRowCount,
                122,
                (rowsY),
                (SmsCanvas.rowHeight * SmsCanvas.visibleRowCount));

        // quick navigation letters
        if (listMode && SmsCanvas.quickNavActive) {
            // The overlay is a box in the section colour, as wide as the current letter (rounded
            // up to even) plus the font margin on each side. The previous, current and next
            // letters are drawn with alignments 8, 1 and 4, the values of Graphics.RIGHT, HCENTER
            // and LEFT.
            g.setClip(0, 0, 128, 128);
            g.setColor(themeColors[selectedIndex]);

            final short w = SmsCanvas.quickNavLabel.getLineWidth(1);
            final int evenWidth = w + (w % 2);
            int margin = TextLabel.fontMargins[quickNavLabel.font];

            int overlayTop = (115 -
                    ((TextLabel.fontHeights[0] -
                            TextLabel.fontHeights[0]) >> 1));

            g.fillRect(((128 - evenWidth) >> 1) - margin,
                    overlayTop, (evenWidth + (2 * margin)),
                    quickNavLabel.getLineHeight());

            // previous, current and next letter
            SmsCanvas.quickNavLabel.drawLine(g, ((128 - evenWidth) >> 1) - margin,
                    overlayTop, 0, 8);
            SmsCanvas.quickNavLabel.drawLine(g,
                    (128 / 2), overlayTop, 1, 1);
            SmsCanvas.quickNavLabel.drawLine(g, ((128 + evenWidth) >> 1) +
                            margin, overlayTop, 2,
                    4);
        }

    }

    /**
     * Draws the tag icons beside the visible scrolling rows: tags F, H, M and W pick icons 1, 0, 2
     * and 3 of the strip, and any other tag picks icon 4.
     */
    private static void drawRowMarkers(Graphics g, TextLabel tags,
                                       int markedRow) {
        final int iconY = (((SmsCanvas.rowHeight - SmsCanvas.iconHeight)) >> 1);
        int y = SmsCanvas.listY + (SmsCanvas.staticRowCount * SmsCanvas.rowHeight) - SmsCanvas.rowHeight +
                iconY;
        int end = Math.min(SmsCanvas.firstVisibleRow +
                SmsCanvas.visibleRowCount, SmsCanvas.scrollRowCount);

        for (int r = SmsCanvas.firstVisibleRow; r < end; ++r) {
            int index;

            switch (tags.getLineTag(r)) {
                case 'F':
                    index = 1;
                    break;

                case 'H':
                    index = 0;
                    break;

                case 'M':
                    index = 2;
                    break;

                case 'W':
                    index = 3;
                    break;

                default:
                    index = 4;
                    break;
            }

            y += SmsCanvas.rowHeight;

            g.setClip(2, y, SmsCanvas.iconWidth,
                    SmsCanvas.iconHeight);

            g.drawImage(SmsCanvas.iconsImage, 2 -
                    (index * SmsCanvas.iconWidth), y, Graphics.TOP |
                    Graphics.LEFT);
        }

        g.setClip(0, 0, (128), (128));
    }

    /**
     * Fills the whole 128×128 screen with color and centres the image when one is given.
     */
    private static void drawCenteredImage(Graphics g, int color,
                                          Image image) {

        g.setClip(0, 0, 128, 128);
        // fill screen using color
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);

        // image overlay
        if (image != null) {
            g.drawImage(image, ((128 - image.getWidth()) >> 1),
                    ((128 - image.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Builds the seven backdrop parts once, shifting the hue of each coloured pixel by hue
     * degrees. A second call does nothing until changeScreen drops the pixels on the return to the
     * main menu. A missing part leaves a null entry with width and height 0.
     */
    private static void loadBackHues(int hue) {
        final int imageCount = 7; // total number of background parts

        if (SmsCanvas.backHuePixels != null) {
            return;
        }

        SmsCanvas.backHuePixels = new int[imageCount][];
        SmsCanvas.backHueWidths = new int[imageCount];
        SmsCanvas.backHueHeights = new int[imageCount];
        SmsCanvas.backHueX = new int[imageCount];
        SmsCanvas.backHueY = new int[imageCount];

        Image image = null;

        for (int i = 0; i < imageCount; ++i) {
            image = loadImage("back_hue_" + i);

            if (image == null) {
                continue;
            }

            int width = image.getWidth();
            int height = image.getHeight();

            SmsCanvas.backHuePixels[i] = new int[width * height];
            image.getRGB(backHuePixels[i], 0, width, 0, 0,
                    width, height);

            // shift the hue of every colored pixel
            for (int j = 0; j < (width * height); ++j) {
                final int rgb = backHuePixels[i][j];

                // Only the RGB components are read; every shifted pixel is written back opaque,
                // while grey pixels keep their original value.
                colorRed = (rgb >> 16) & 0xff;
                colorGreen = (rgb >> 8) & 0xff;
                colorBlue = rgb & 0xff;

                // convert to hue-saturation-value
                int rgbMin =
                        Math.min(Math.min(colorRed, colorGreen), colorBlue);
                int rgbMax =
                        Math.max(Math.max(colorRed, colorGreen), colorBlue);

                int rgbDelta = rgbMax - rgbMin;
                // Integer HSV with value and saturation from 0 to 100 and hue in degrees. Pure
                // blue gives max 255 and delta 255, so value 100, saturation 100 and hue 240 + 0 =
                // 240.
                SmsCanvas.hsvValue = (rgbMax * 100) / 255;

                if (rgbDelta == 0) {
                    SmsCanvas.hsvHue = 0;
                    SmsCanvas.hsvSaturation = 0;
                } else {
                    SmsCanvas.hsvSaturation = (rgbDelta *
                            100) / rgbMax;

                    if (colorRed == rgbMax) {
                        SmsCanvas.hsvHue = (60 * (colorGreen - colorBlue)) /
                                rgbDelta;
                    } else if (colorGreen == rgbMax) {
                        SmsCanvas.hsvHue = 120 +
                                ((60 * (colorBlue - colorRed)) /
                                        rgbDelta);
                    } else if (colorBlue == rgbMax) {
                        SmsCanvas.hsvHue = 240 +
                                ((60 * (colorRed - colorGreen)) /
                                        rgbDelta);
                    }

                }

                // grey pixels stay unchanged
                if (SmsCanvas.hsvSaturation == 0) {
                    continue;
                }

                // Blue shifted by 240 gives (240 + 240) % 360 = 120.
                SmsCanvas.hsvHue = (SmsCanvas.hsvHue + hue) %
                        360;

                // convert back to rgb in 14 bit fixed point
                int hueFixed = (SmsCanvas.hsvHue << 14) / 360;
                // Fixed point in which 1 << 14 = 16384 stands for 1. Blue at 120 degrees gives
                // hueFixed 120 × 16384 / 360 = 5461, and saturation and value of 16384 each.
                int saturationFixed = (SmsCanvas.hsvSaturation << 14) / 100;
                int valueFixed = (SmsCanvas.hsvValue << 14) / 100;

                if (saturationFixed == 0) {
                    colorRed = colorGreen = colorBlue = valueFixed;
                } else {
                    // hueFixed * 6 splits the hue into a sector 0..5 and a fraction f.
                    // Pure red shifted by 240 gives hueFixed = 240 * 16384 / 360 = 10922, sector6
                    // = 65532, sector = 3 and fraction = 16380.
                    int sector6 = hueFixed * 6;
                    int sector = sector6 >> 14;
                    int fraction = sector6 - (sector << 14);

                    // lowest = V(1-S), falling = V(1-S*f) and rising = V(1-S*(1-f)) are the
                    // values each sector picks from. In the red example V = S = 16384, so lowest
                    // = 0, falling = 4 and rising = 16380, and sector 3 takes red lowest, green
                    // falling and blue V.
                    int lowest = (valueFixed * ((1 << 14) - saturationFixed)) >> 14;
                    int falling = (valueFixed *
                            ((1 << 14) - ((saturationFixed * fraction) >>
                                    14))) >> 14;
                    int rising = (valueFixed *
                            ((1 << 14) - ((saturationFixed *
                                    ((1 << 14) - fraction)) >> 14))) >>
                            14;

                    // For that blue, sector6 is 32766, so sector is 1 and fraction 16382. That
                    // gives red = falling = 16384 × 2 >> 14 = 2, green = V and blue = lowest = 0.
                    switch (sector) {
                        case 0:
                            SmsCanvas.colorRed = valueFixed;
                            SmsCanvas.colorGreen = rising;
                            SmsCanvas.colorBlue = lowest;
                            break;

                        case 1:
                            SmsCanvas.colorRed = falling;
                            SmsCanvas.colorGreen = valueFixed;
                            SmsCanvas.colorBlue = lowest;
                            break;

                        case 2:
                            SmsCanvas.colorRed = lowest;
                            SmsCanvas.colorGreen = valueFixed;
                            SmsCanvas.colorBlue = rising;
                            break;

                        case 3:
                            SmsCanvas.colorRed = lowest;
                            SmsCanvas.colorGreen = falling;
                            SmsCanvas.colorBlue = valueFixed;
                            break;

                        case 4:
                            SmsCanvas.colorRed = rising;
                            SmsCanvas.colorGreen = lowest;
                            SmsCanvas.colorBlue = valueFixed;
                            break;

                        default:
                            SmsCanvas.colorRed = valueFixed;
                            SmsCanvas.colorGreen = lowest;
                            SmsCanvas.colorBlue = falling;
                            break;
                    }

                }

                // back to 0..255
                colorRed = (255 * colorRed) >> 14;
                // Scaling each component by 255 and shifting right by 14 turns the blue example
                // into 0, 255, 0, pure green.
                colorGreen = (255 * colorGreen) >> 14;
                colorBlue = (255 * colorBlue) >> 14;

                // opaque pixel
                backHuePixels[i][j] = colorBlue + (colorGreen << 8) +
                        (colorRed << 16) + 0xff000000;
            }

            SmsCanvas.backHueWidths[i] = width;
            SmsCanvas.backHueHeights[i] = height;

        }

        System.gc();

        // background image geometry
        SmsCanvas.backHueX[1] = SmsCanvas.backHueY[0] =
                SmsCanvas.backHueX[0] = 0;
        // Part 0 is at the top left with part 1 directly below it. Part 2 is right-aligned and
        // sits on top of part 5, parts 4 and 5 fill the bottom corners, and part 3 is
        // bottom-aligned just right of part 4.
        SmsCanvas.backHueY[1] = SmsCanvas.backHueHeights[0];
        SmsCanvas.backHueX[2] = (128 -
                SmsCanvas.backHueWidths[2]);
        SmsCanvas.backHueY[2] = ((128 - SmsCanvas.backHueHeights[5]) -
                SmsCanvas.backHueHeights[2]);
        SmsCanvas.backHueX[3] = SmsCanvas.backHueWidths[4];
        SmsCanvas.backHueY[3] = (128 - SmsCanvas.backHueHeights[3]);
        SmsCanvas.backHueX[4] = 0;
        SmsCanvas.backHueY[4] = (128 - SmsCanvas.backHueHeights[4]);
        SmsCanvas.backHueX[5] = (128 - SmsCanvas.backHueWidths[5]);
        SmsCanvas.backHueY[5] = (128 - SmsCanvas.backHueHeights[5]);

        // alternative for part 3
        SmsCanvas.backHueX[6] = SmsCanvas.backHueX[3];
        SmsCanvas.backHueY[6] = SmsCanvas.backHueY[3];
    }

    /**
     * Clears to black and draws parts 0 to 5 opaque at their positions; parts that failed to load
     * leave the screen black there.
     */
    private static void drawBackHues(Graphics g, boolean selectNavActive) {
        drawCenteredImage(g, 0, null);

        for (int i = 0; i < 6; ++i) {
            int index = i;

            // part 6 replaces part 3 unless the overlay is active
            if (!selectNavActive &&
                    (i == 3)) {
                index = 6;
            }

            if (backHuePixels[index] != null) {
                g.drawRGB(backHuePixels[index], 0,
                        SmsCanvas.backHueWidths[index],
                        SmsCanvas.backHueX[index],
                        SmsCanvas.backHueY[index],
                        SmsCanvas.backHueWidths[index],
                        SmsCanvas.backHueHeights[index], false);
            }
        }

    }

    /**
     * Draws a black box with rounded corners and a frame.
     */
    private static void drawRoundedBox(Graphics g, int x, int y,
                                       int w, int h, int cornerRadiusW,
                                       int cornerRadiusH, int color) {

        // corner images are loaded on first use
        if (SmsCanvas.cornerImage == null) {
            // If loadImage returns null, getWidth throws and the catch leaves cornerImage null.
            // The load is then tried again on the next call, and the arcs are used in the
            // meantime.
            try {
                SmsCanvas.cornerImage = loadImage("corners");
                SmsCanvas.cornerSize = cornerImage.getWidth() >> 1;
            } catch (Exception exc) {
            }
        }

        g.setClip(x, y, w, h);

        // box body
        g.setColor(0x000000);

        // The black body is a centre rectangle, two side strips and four quarter circles of radius
        // 5, all inset by one pixel inside the frame.
        g.fillRect(x + 5, y + 1, w - 10, (h - 2));
        g.fillRect(x + 1, y + 5, 4, (h - 10));
        g.fillRect((x + w) - 4 - 1, y +
                5, 4, (h - 10));

        g.fillArc(x + 1, y + 1, 10, 10, 90, 90);
        g.fillArc(x + 1, y +
                (h - 10) - 1, 10, 10, 180, 90);
        g.fillArc(x + (w - 10) -
                1, y + 1, 10, 10, 0, 90);
        g.fillArc(x + (w - 10) -
                1, y + (h - 10) - 1, 10, 10, 270, 90);

        // frame
        g.setColor((cornerImage == null) ? color : 0xffffff);

        // draw sides
        g.drawLine(x, y + 5, x, y + h - 5 - 1);
        g.drawLine(x + w - 1, y + 5, x + w - 1, y + h - 5 -
                1);
        g.drawLine(x + 5, y, (x + w - 5) - 1, y);
        g.drawLine(x + 5, (y + h) - 1, x +
                w - 5 - 1, (y + h) - 1);

        // rounded corners
        if (SmsCanvas.cornerImage == null) {
            // Without corner images the corners are filled quarter circles in the frame colour.
            g.fillArc(x, y, 10, 10, 90, 90);
            g.fillArc(x, (y + h) - 10, 10, 10, 180, 90);
            g.fillArc((x + w) - 10, y, 10, 10, 0, 90);
            g.fillArc((x + w) - 10, (y + h) - 10, 10, 10, 270, 90);
        } else {
            // top left
            g.setClip(x, y, cornerSize, cornerSize);
            // Each corner clips to a cornerSize square and anchors the whole corners image to the
            // matching corner of the box, so only that quarter of the image shows.
            g.drawImage(cornerImage, x,
                    y, Graphics.TOP | Graphics.LEFT);

            // top right
            g.setClip(x + w - cornerSize, y, cornerSize, cornerSize);
            g.drawImage(cornerImage, x + w,
                    y, Graphics.TOP | Graphics.RIGHT);

            // bottom left
            g.setClip(x, (y + h) - cornerSize, cornerSize, cornerSize);
            g.drawImage(cornerImage, x, (y + h),
                    Graphics.BOTTOM | Graphics.LEFT);

            // bottom right
            g.setClip(x + w - cornerSize, (y + h) - cornerSize, cornerSize,
                    cornerSize);
            g.drawImage(cornerImage, (x + w), (y + h),
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Loads /name.png from the application resources; on any failure it prints the name and
     * returns null.
     */
    private static Image loadImage(String name) {
        String path = "/" + name + ".png";

        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("!!! Can't to load Image:" + name + ": " +
                    e.getMessage());

            return null;
        }
    }

    /**
     * Draws a track at x + 1 and a white thumb, or nothing when everything fits. The thumb is h ×
     * visible / max long and starts at h × offset / max after offset is clamped to 0 … max -
     * visible: max 20, 5 visible, offset 15 and h 75 give an 18-pixel thumb at y + 56.
     */
    private static void drawScrollBar(Graphics g, int max,
                                      int offset, int itemsVisible, int x, int y, int h) {
        // don't draw scrollbar if all items fit
        if (max <= itemsVisible) {
            return;
        }

        if (offset < 0) {
            offset = 0;
        }

        if (offset > (max - itemsVisible)) {
            offset = max - itemsVisible;
        }

        final int scrollIndicatorHeight = h * itemsVisible / max;
        final int scrollIndicatorOffset = h * offset / max;

        g.setClip(0, 0, 128, 128);

        // draw scroll track
        g.setColor(0x8b8b8b);

        g.drawLine(x + 1, y, x + 1, y + h);

        // draw indicator
        g.setColor(0xffffff);

        g.drawLine((x + 1), y + scrollIndicatorOffset,
                (x + 1), y + scrollIndicatorOffset +
                        scrollIndicatorHeight);
    }

    /**
     * Sets up the progress heart centred on y with a caption. The pulsing heart_a pixels are read
     * only while backBuffer is null, and the outline is loaded if needed.
     */
    private static void showHeart(int y, String description) {
        Image source = null;

        if (backBuffer == null) {
            source =
                    loadImage("heart_a");

            if (source != null) {
                heartWidth = source.getWidth();
                heartHeight = source.getHeight();

                heartPixels = new int[heartWidth * heartHeight];

                source.getRGB(heartPixels, 0, heartWidth, 0,
                        0, heartWidth, heartHeight);
            }

        }

        if (heartImage == null) {
            heartImage =
                    loadImage("heart");
        }

        heartLabel = new TextLabel(description, 0, 100, (byte) 0);

        // center the heart vertically around y
        heartY = y - (heartImage.getHeight() >> 1);

        // show
        heartVisible = true;
    }

    /**
     * Hides the heart, frees its outline, caption and backBuffer, and requests a repaint so the
     * heart disappears; heartPixels are kept.
     */
    private static void hideHeart() {
        heartVisible = false;

        // free temp resources
        backBuffer = null;
        heartImage = null;
        heartLabel = null;

        System.gc();
        repaintNeeded = true;
    }

    /**
     * Pulses the alpha of the pixels: up over 500 ms, down over the next 500 ms.
     */
    private static boolean applyFade(int dt, int[] pixels,
                                     int w, int h) {
        // Returns false only when there are no pixels or the width is 0; otherwise it rewrites the
        // alpha and returns true, so callers repaint every frame. 524 / 1024 is about 0.51 per ms:
        // alpha is 524 × 250 >> 10 = 127 at 250 ms and 255 at 500 ms.
        int alpha = 0;

        if ((pixels == null) || (w == 0) || (w == 0)) {
            return false;
        }

        // stateTimer is shared with the splash steps and the menu, and the heart also advances it
        // in every frame in which it is visible.
        stateTimer += dt;

        if (stateTimer <= 500) {
            alpha = ((524 * stateTimer) >> 10);

            if (alpha > 255) {
                alpha = 255;
            }
        } else if (stateTimer <= 1000) {
            alpha = (255 - ((524 * (stateTimer - 500)) >> 10));

            if (alpha < 0) {
                alpha = 0;
            }
        } else {
            // Past 1000 ms alpha is 0 for one call and the period restarts, keeping the overshoot.
            alpha = 0;
            stateTimer -= 1000;
        }

        // update alpha channel
        for (int index = 0; index < (w * h); ++index) {
            // The RGB part is kept and the alpha byte replaced, so any alpha the source pixels had
            // is lost.
            pixels[index] = ((pixels[index] & 0x00ffffff) |
                    (alpha << 24));
        }

        return true;
    }

}
