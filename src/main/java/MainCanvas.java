/*
 * Runs the whole user interface of a MIDP phone app on one full-screen canvas: the constructor
 * starts a thread whose loop in run drives a state machine keyed by state and subState, reads key
 * bits gathered by keyPressed and keyReleased, updates static fields and asks for a repaint that
 * paint draws from those same fields. setState frees what the screen being left had loaded, resets
 * the shared menu layout and pending presses, records previousState and sets soft-key labels for
 * the new screen. Each screen then loads its data on its first tick, while subState is 0, and
 * paint skips a screen's own drawing until subState has moved past 0. Screens cover splash fades,
 * a 3x3 icon menu, postcard and SMS lists, a send menu, recipient lists and progress screens that
 * poll ProgressLoader.status. Backgrounds are recolored with a fixed-point HSV hue shift, and a
 * pulsing heart overlay marks long operations.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static and is shared by the loop thread in run, the key callbacks and paint; the
 * instance serves as the Canvas and as the lock that guards the key bit sets.
 */
public final class MainCanvas extends Canvas implements Navigable, Runnable {
	// битовые маски клавиш
	private static final int KEY_UP_MASK = 1, KEY_DOWN_MASK = 2, KEY_LEFT_MASK = 4, KEY_RIGHT_MASK = 8,
			KEY_SOFT1_MASK = 16, KEY_SOFT2_MASK = 32, KEY_FIRE_MASK = 128,
			KEY_NUM1_MASK = 256, KEY_NUM2_MASK = 512, KEY_NUM3_MASK = 1024, KEY_NUM4_MASK = 2048,
			KEY_NUM5_MASK = 4096, KEY_NUM6_MASK = 8192, KEY_NUM7_MASK = 16384, KEY_NUM8_MASK = 32768,
			KEY_NUM9_MASK = 65536, KEY_NUM0_MASK = 131072;
	/** выбор: центральная клавиша, левый софт или "5" */
	private static final int KEY_SELECT_MASK = KEY_FIRE_MASK | KEY_SOFT1_MASK | KEY_NUM5_MASK;
	/** минимальная длительность кадра, мс */
	private static final long KEY_STATES_REFRESH_RATE = 50L;

	// коды состояний
	/** выход из главного цикла */
	private final static byte STATE_EXIT = -1,
	/** заставка logo */
	STATE_INIT = 0,
	/** заставка smsmix */
	STATE_STAGE_1 = 1,
	/** заставка splash */
	STATE_STAGE_2 = 2,
	/** главное меню */
	STATE_MENU = 3,
	/** диалог выхода из приложения */
	STATE_QUIT = 4,
	/** список групп открыток */
	STATE_POSTCARD_GROUPS = 10,
	/** список групп смсок */
	STATE_SMS_GROUPS = 11,
	/** открытки первой группы */
	STATE_POSTCARD_FIRST_GROUP = 12,
	/** смски первой группы */
	STATE_SMS_FIRST_GROUP = 13,
	/** экран флэшки */
	STATE_FLASH = 14,
	/** прокручиваемый текст из ресурсов */
	STATE_TEXT = 15,
	/** отправка ссылки на приложение друзьям */
	STATE_FRIEND_SMS = 16,
	/** клуб */
	STATE_CLUB = 17,
	/** переход на wap-страницы */
	STATE_WAP_LINK = 18,
	/** список получателей */
	STATE_CONTACTS_LIST = 20,
	/** добавление получателя */
	STATE_ADD_RECIPIENT = 21,
	/** добавление из адресной книги */
	STATE_ADDRESS_BOOK = 22,
	/** отправка сообщения */
	STATE_SENDING = 23,
	/** редактирование текста сообщения */
	STATE_EDIT_MESSAGE = 30,
	/** ввод номера телефона */
	STATE_ENTER_PHONE = 31,
	/** открытки выбранной группы */
	STATE_POSTCARD_SELECTED_GROUP = 40,
	/** смски выбранной группы */
	STATE_SMS_SELECTED_GROUP = 41,
	/** просмотр и загрузка открытки */
	STATE_POSTCARD_VIEW = 50,
	/** меню отправки сообщения */
	STATE_SEND_MENU = 51;

	// состояния приложения
	private static byte state = 0;
	/**
	 * State that was active before the last setState call; the send menu reads it to decide where
	 * Back leads.
	 */
	static byte previousState = 0;
	/**
	 * Step within the current state. 0 means the state has not loaded its data yet, and setState
	 * resets it to 0 on every switch.
	 */
	private static byte subState = 0;
	/** Признак того, что приложение на паузе */
	static boolean suspended = false;
	/**
	 * Set during a tick when something on screen changed; on such ticks the loop repaints and lets
	 * paint sample the keys instead of doing it itself.
	 */
	private static boolean repaintNeeded = false;

	/** Сам MIDlet */
	public static SMSMIX_InLove midlet;

	/** Оверлей для текстового ввода */
	private static OverlayPanel overlay = null;
	/** Единственный экзепляр класса MainCanvas */
	private static MainCanvas instance = null;

	/** Загрузчик */
	private static ProgressLoader loader = null;

	// главное меню
	/** Подложка главного меню */
	private static Image menuBack;
	/** Массив иконок в главном меню */
	private static Image[] menuItemImages;
	/**
	 * Pixel width and height of each menu icon, indexed like menuItemImages; they size the fade
	 * buffer and the drawRGB call for the highlighted item.
	 */
	private static int[] menuItemWidths = null, menuItemHeights = null;
	/** Текущий индекс выбранного пункта главного меню */
	private static byte menuIndex = 0;
	/** Надписи софт-клавиш */
	private static TextLines[] softKeyLabels;
	/** идет быстрый поиск по списку */
	private static boolean quickNavActive = false;
	/** массив значений координат элементов главного меню */
	private static short[] menuLayout = {
		1, 35, 44, 35, 87, 35,
		1, 88, 44, 88, 87, 88,
		1, 88, 44, 88, 87, 88
	};

	/** массив с данными для fade эффектов */
	private static int[] splashBuffer;
	/** изображение заставки */
	private static Image splashImage = null;

	/**
	 * Milliseconds gathered for the running animation: the 50 ms splash fade steps, the 2 s hold,
	 * and the 1 s pulse in fadeFrame. setState resets it to 0.
	 */
	private static int frameTimer = 0;
	/** цвет для fade эффекта заставок */
	private static int fadeColor = 0xFF000000;

	/** в списке разрешен быстрый поиск с клавиатуры */
	private static boolean listMode = false;
	/** параметры быстрого поиска */
	private static int typeTimer = 0;
	/**
	 * Digit key whose characters the quick search is cycling through.
	 */
	private static byte quickNavGroup = 0;
	/**
	 * Number of characters on that digit key.
	 */
	private static byte quickNavLength = 0;
	/**
	 * Position of the current character on that key; repeated presses of the same key step it and
	 * wrap.
	 */
	private static byte quickNavIndex = 0;
	/** лэйбл с символами быстрого поиска */
	private static TextLines quickNavLabel = null;

	/** изображения для экрана флэшки */
	private static Image flashImage, flashButton;
	/** Иконки для меню листов */
	private static Image iconSheet;
	/** ширина иконки для меню листов */
	private static int iconWidth = 0;
	/** высота иконки для меню листов */
	private static int iconHeight = 0;
	/** надпись с номером страницы и текст сообщения на экране */
	private static TextLines pageLabel, messageLabel;

	/** Текст отправляемого сообщения */
	static String messageBody = "";
	/** список получателей: name, number, information */
	static TextLines[] contactList;
	/** сохраненные номера телефонов */
	static TextLines[] phoneList;
	/** данные из адресной книги */
	static TextLines[] addressBookList;
	/** индекс последней выбранной строки в адресной книге*/
	private static int addressBookSelection = 0;
	/** выбранная группа открыток */
	static short postcardGroup = 0;
	/** выбранная группа sms */
	private static short smsGroup = 0;
	/** выбранная открытка */
	static short postcardIndex = 0;
	/** выбранная sms */
	private static short smsIndex = 0;
	/** число открыток в группе */
	private static short postcardCount = 0;
	/** число sms в группе */
	private static short smsCount = 0;
	/** отметки строк списка открыток */
	private static boolean[] notDownloaded = null;
	/** Выбранное изображение*/
	static Image postcardImage = null;
	/** прокрутка текста */
	private static int scrollOffset = 0;
	/** число видимых строк текста */
	private static int visibleRows = 0;
	/** режим отправки: 0 - нет, 1 - только sms, 2 - sms + ссылка на открытку, 3 - mms */
	private static byte sendMode = 0;
	/** Выбранная смска*/
	private static TextLines messageText = null;
	/** вид меню отправки */
	private static byte sendMenuKind = 0;
	/** открытка выбирается для добавления к sms */
	private static boolean postcardMode = false;
	/** выбранный пункт главного меню */
	private static byte selectedMenuItem = 0;
	/** цвета выделения в соответствии с пунктом главного меню */
	private static int[] themeColors = {13249104, 5068709, 13249104, 5068709, 10897572, 10897572, 10897572, 5068709, 13249089};
	/** сдвиг оттенка фона в соответствии с пунктом главного меню */
	private static short[] themeHueShifts = {355, 240, 355, 240, 320, 320, 320, 240, 0};

	/**
	 * heldKeys is written by the callbacks, lastKeys is the previous sample, pressedKeys holds
	 * keys that went down since that sample, and releasedKeys collects releases that came before
	 * any sample saw the key.
	 */
	private static int pressedKeys = 0, heldKeys = 0, lastKeys = 0, releasedKeys = 0;

	/**
	 * Refreshed each time the add-recipient screen opens; it decides whether that screen has the
	 * address-book row and how its fixed rows are numbered.
	 */
	private static boolean addressBookAvailable = true;
	/** признак того доступно ли mms в данном аппарате*/
	private static boolean mmsAvailable = false;
	/** предыдущая загруженная открытка, чтобы не загружать ее повторно */
	private static short loadedPostcardGroup = -1, loadedPostcardIndex = -1;

	/** Координаты левого верхнего угла меню */
	private static int menuX = 14, menuY = 30;
	/** ширина окна меню */
	private static int menuWidth = 100;
	/** высота окна меню */
	private static int menuHeight = 110, menuPadding = 5;
	/** заголовок меню */
	private static TextLines titleLabel;
	/** пункты меню, которые можно скролить */
	private static TextLines scrollItems;
	/** полный текст строк scrollItems, прокручивается в выделенной строке */
	private static TextLines scrollValues;
	/** пункты меню, которые нельзя скролить */
	private static TextLines staticItems;
	/** количество строк в title */
	private static int titleLineCount = 0;
	/** количество строк в scrollItems */
	private static int scrollItemCount = 0;
	/** количество строк в staticItems */
	private static int staticItemCount = 0;
	/** высота строки меню */
	private static int rowHeight = 0;
	/** высота строки заголовка */
	private static int titleRowHeight = 0;
	/** выбранная строка, отрицательные значения - неподвижные пункты */
	static int selectedRow = 0;
	/** первая видимая строка */
	private static int firstVisibleRow = 0;
	/** количество видимых строк */
	private static int visibleRowCount = 0;

	/* таймер прокрутки текста выделенной строки */
	private static int scrollTimer = 0;
	/* ширина текста выделенной строки */
	private static int scrollTextWidth = 0;
	/* смещение прокрученного текста */
	private static int scrollPosition = 0;

	/** пиксели фона */
	private static int[][] hueTiles;
	/**
	 * Width, height and screen position of each of the seven backdrop tiles, filled by
	 * loadHueImages and used by paintBackdrop.
	 */
	private static int[] hueTileWidths;
	private static int[] hueTileHeights;
	private static int[] hueTileX;
	private static int[] hueTileY;
	/** картинка для закругления углов */
	private static Image cornerImage = null;
	/** размер угла */
	private static int cornerSize = 0;

	/** компоненты HSV и RGB текущего пикселя */
	private static int hue = 0;
	private static int saturation = 0;
	private static int brightness = 0;
	private static int redChannel = 0;
	private static int greenChannel = 0;
	private static int blueChannel = 0;
	/** изображение сердца */
	private static Image heartImage;
	/**
	 * ARGB copy of the heart_a image whose alpha byte fadeFrame rewrites on every tick while the
	 * heart is shown.
	 */
	private static int[] heartPixels;
	/**
	 * Size of that pixel copy, used to center it and to bound the fade loop.
	 */
	private static int heartWidth, heartHeight;
	/**
	 * True while the heart overlay is drawn by paint and animated by run.
	 */
	private static boolean heartVisible = false;
	/** y-координата сердечка */
	private static int heartY = 0;
	/** подпись к сердечку */
	private static TextLines heartLabel = null;

	/**
	 * Takes the full screen, keeps the MIDlet and this instance in statics, then starts the loop
	 * thread; run sets STATE_INIT and subState 0 again itself.
	 */
	public MainCanvas(SMSMIX_InLove md) {
		setFullScreenMode(true);
		midlet = md;
		instance = this;
		state = STATE_INIT;
		new Thread(this).start();
	}

	/**
	 * Turns a key code into a single mask bit, so a handler can test several keys at once by
	 * OR-ing masks such as KEY_SELECT_MASK.
	 */
	private static int keyCodeToMask(int keyCode) {
		// Negative codes are the soft and direction keys as this mapping expects them. Unknown
		// codes give 0 and are ignored.
		switch (keyCode) {
		case -7:
			return KEY_SOFT2_MASK;
		case -6:
			return KEY_SOFT1_MASK;
		case -5:
			return KEY_FIRE_MASK;
		case -4:
			return KEY_RIGHT_MASK;
		case -3:
			return KEY_LEFT_MASK;
		case -2:
			return KEY_DOWN_MASK;
		case -1:
			return KEY_UP_MASK;
		case KEY_NUM0:
			return KEY_NUM0_MASK;
		case KEY_NUM1:
			return KEY_NUM1_MASK;
		case KEY_NUM2:
			return KEY_NUM2_MASK;
		case KEY_NUM3:
			return KEY_NUM3_MASK;
		case KEY_NUM4:
			return KEY_NUM4_MASK;
		case KEY_NUM5:
			return KEY_NUM5_MASK;
		case KEY_NUM6:
			return KEY_NUM6_MASK;
		case KEY_NUM7:
			return KEY_NUM7_MASK;
		case KEY_NUM8:
			return KEY_NUM8_MASK;
		case KEY_NUM9:
			return KEY_NUM9_MASK;
		default:
			return 0;
		}
	}

	/**
	 * Runs on the event thread and is synchronized with the sampling block in run. The new key
	 * replaces the held set rather than joining it, so heldKeys carries one key at a time.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (suspended)
			return;
		int bit = keyCodeToMask(keyCode);
		heldKeys = bit;
		// When this is a soft key that the last sample already saw down, the pending press and the
		// last sample are cleared, so the next sample reports it as a fresh press even without a
		// release in between.
		if ((bit & (lastKeys & (KEY_SOFT1_MASK | KEY_SOFT2_MASK))) != 0) {
			pressedKeys = 0;
			lastKeys = 0;
		}
	}

	/**
	 * A key that the last sample saw down is dropped from heldKeys at once. A release that arrives
	 * before any sample saw the press is queued in releasedKeys instead, so the press is still
	 * sampled once and heldKeys is cleared right after that sample.
	 */
	public final synchronized void keyReleased(int keyCode) {
		if (suspended)
			return;
		int bit = keyCodeToMask(keyCode);
		if ((lastKeys & bit) != 0) {
			heldKeys &= ~bit;
			return;
		}
		releasedKeys |= bit;
	}

	/**
	 * True when any bit of the mask went down since the previous sample; run clears pressedKeys
	 * after each tick, so a press acts once.
	 */
	private static boolean isKeyPressed(int key) {
		return ((pressedKeys & key) != 0);
	}

	/**
	 * True while any bit of the mask is held; used for the left/right speed of the selected-row
	 * marquee.
	 */
	private static boolean isKeyHeld(int key) {
		return ((heldKeys & key) != 0);
	}

	/**
	 * Edge detection: a key counts as pressed only on the first sample that sees it held. Example:
	 * held FIRE with last 0 gives pressed FIRE; the next sample with FIRE still held gives pressed
	 * 0.
	 */
	private static void updateKeyState() {
		pressedKeys = ~lastKeys & heldKeys;
		lastKeys = heldKeys;
	}

	/** главный поток: обработка состояний и отрисовка */
	public final void run() {
		state = STATE_INIT;
		subState = 0;

		// Each tick measures the time since the previous tick began as deltaTime, which feeds
		// every timer.
		long currentTime = System.currentTimeMillis(), previousTime = 0;
		while (state != STATE_EXIT) {
			long gameTime = System.currentTimeMillis() - currentTime;
			// currentTime is also updated on suspended ticks, so resuming does not produce one
			// huge deltaTime.
			currentTime = System.currentTimeMillis();
			if (!suspended) {
				repaintNeeded = false;
				int deltaTime = (int) gameTime;
				// The heart pulses on every tick whatever the state; its result seeds
				// repaintNeeded before the state's own work may set it.
				if (heartVisible)
					repaintNeeded = fadeFrame(deltaTime, heartPixels, heartWidth, heartHeight);

				// Labelled so the main-menu selection can leave this switch directly from its
				// nested switch.
				stateSwitch: switch (state) {

					// заставки
					case STATE_INIT:
					case STATE_STAGE_1:
					case STATE_STAGE_2:
						frameTimer += deltaTime;
						// Select skips the rest of the current splash: from fade-in, hold or
						// fade-out it jumps to step 4, but not while loading (step 0) or when
						// already at 4.
						if (isKeyPressed(KEY_SELECT_MASK) && (subState != 0) && (subState != 4))
							subState = 4;

						switch (subState) {
							// загрузка заставки
							case 0: {
								String fileName;
								// The first splash also creates the resource reader and the
								// 1024-int overlay buffer, which the next two splashes reuse.
								if (state == STATE_INIT) {
									if (SMSMIX_InLove.resourceReader == null)
										SMSMIX_InLove.resourceReader = new ResourceReader(midlet);
									SMSMIX_InLove.resourceReader.load((byte) 2);
									fileName = "logo";
									if (splashBuffer == null)
										splashBuffer = new int[1024];
								} else if (state == STATE_STAGE_1)
									fileName = "smsmix";
								else
									fileName = "splash";

								// Each splash loads its image and fills the overlay with opaque
								// black, then starts the fade-in at step 1.
								splashImage = loadImage(fileName);
								fadeColor = 0xFF000000;
								updateSplashBuffer();
								frameTimer = 0;
								subState = 1;
								break;
							}

							// появление и исчезновение
							case 1:
							case 3:
								// Every 50 ms the overlay alpha moves by 0x0F, one step per tick
								// with any extra time carried over. Fade-in goes from 0xFF to 0x00
								// in 255 / 15 = 17 steps, about 850 ms, and fade-out climbs back
								// the same way; reaching the end value moves to the next step.
								if (frameTimer >= 50) {
									frameTimer -= 50;
									fadeColor += (subState == 3 ? 1 : -1) * 0x0F000000;
									updateSplashBuffer();
									if (fadeColor == (subState == 3 ? 0xFF000000 : 0x00000000))
										subState++;
								}
								break;
							// задержка
							case 2:
								// After 2 s of hold the overlay is set fully transparent again and
								// fade-out begins from a zeroed timer.
								if (frameTimer >= 2000) {
									fadeColor = 0x00000000;
									updateSplashBuffer();
									frameTimer = 0;
									subState++;
								}
								break;
							// переход к следующей заставке / в главное меню
							case 4:
								switch (state) {
									case STATE_INIT:
										setState(STATE_STAGE_1);
										break;

									case STATE_STAGE_1:
										setState(STATE_STAGE_2);
										break;

									case STATE_STAGE_2:
										// Leaving the last splash drops the 1024-int overlay; the
										// menu builds its own buffer per highlighted item.
										splashBuffer = null;
										if ((iconSheet = loadImage("icons")) != null) {
											// The icon sheet is read as a strip of 11 equal icons,
											// so one icon is a 1/11 of its width; list screens
											// pick icons by their index in this strip.
											iconWidth = iconSheet.getWidth() / 11;
											iconHeight = iconSheet.getHeight();
										}
										setState(STATE_MENU);
										break;
								}
								break;
						}
						break;

					// главное меню
					case STATE_MENU:
						if (subState == 0) {
							menuBack = loadImage("menu_back");
							// menuLayout holds (x, y) pairs, so 18 values give 9 items. This
							// matches the nine cases below and the 9-entry themeColors/themeHueShifts
							// tables indexed by selectedMenuItem.
							menuItemImages = new Image[menuLayout.length / 2];
							menuItemWidths = new int[menuLayout.length / 2];
							menuItemHeights = new int[menuLayout.length / 2];
							// Each item image's size is read right after loading, into the width
							// and height tables used by the fade and the draw.
							for (int i = 0; i < menuLayout.length / 2; i++) {
								menuItemImages[i] = loadImage("menu_item_" + i);
								menuItemWidths[i] = menuItemImages[i].getWidth();
								menuItemHeights[i] = menuItemImages[i].getHeight();
							}
							frameTimer = 0;
							// Builds the fade buffer for the item highlighted when the menu opens.
							updateMenuItemFade(deltaTime, menuIndex, true);

							// Back at the main menu, the send mode and postcard-pick mode are
							// cleared.
							sendMode = 0;
							postcardMode = false;
							subState++;
							repaintNeeded = true;
							break;
						}
						if (subState == 1) {
							boolean moved = true;
							if (isKeyPressed(KEY_NUM4_MASK | KEY_LEFT_MASK)) {
								// Left from item 0 wraps to item 8, since 18 layout values give 9
								// items and 9 − 1 = 8; right from 8 wraps to 0.
								if (--menuIndex < 0)
									menuIndex = (byte) ((menuLayout.length >> 1) - 1);

							} else if (isKeyPressed(KEY_NUM6_MASK | KEY_RIGHT_MASK)) {
								if (++menuIndex >= (menuLayout.length >> 1))
									menuIndex = 0;

							} else if (isKeyPressed(KEY_NUM2_MASK | KEY_UP_MASK)) {
								// пункты меню расположены по три в строке
								if ((menuIndex -= 3) < 0)
									menuIndex = (byte) ((menuLayout.length >> 1) + menuIndex);

							} else if (isKeyPressed(KEY_NUM8_MASK | KEY_DOWN_MASK)) {
								// Up and down move by a row of three and wrap: up from item 1
								// gives −2, then 9 − 2 = 7; down from item 7 gives 10, then 10 % 9
								// = 1.
								if ((menuIndex += 3) >= (menuLayout.length >> 1))
									menuIndex %= (menuLayout.length >> 1);

							} else {
								// No direction key: the highlight stays put and only the soft keys
								// and select are checked.
								moved = false;
								if (isKeyPressed(KEY_SOFT2_MASK)) {
									// Index 5 makes themeHueShifts[5] the hue shift of the quit
									// dialog backdrop.
									selectedMenuItem = 5;
									setState(STATE_QUIT);
									break;
								}
								if (isKeyPressed(KEY_SELECT_MASK)) {
									// The chosen item also selects the highlight color and
									// backdrop hue shift used by every screen reached from it.
									selectedMenuItem = menuIndex;
									switch (menuIndex) {
										case 0:
											setState(STATE_POSTCARD_GROUPS);
											break stateSwitch;
										case 1:
											setState(STATE_SMS_GROUPS);
											break stateSwitch;
										case 2:
											setState(STATE_POSTCARD_FIRST_GROUP);
											break stateSwitch;
										case 3:
											setState(STATE_SMS_FIRST_GROUP);
											break stateSwitch;
										case 4:
											setState(STATE_FLASH);
											break stateSwitch;
										case 5:
											setState(STATE_TEXT);
											break stateSwitch;
										case 6:
											setState(STATE_FRIEND_SMS);
											break stateSwitch;
										case 7:
											setState(STATE_CLUB);
											break stateSwitch;
										case 8:
											setState(STATE_WAP_LINK);
											break stateSwitch;
										default:
											break;
									}
								}
							}
							// A move restarts the pulse with a fresh copy of the new item's
							// pixels; otherwise the current pulse just advances.
							if (moved) {
								frameTimer = 0;
								updateMenuItemFade(deltaTime, menuIndex, true);
								repaintNeeded = true;
								break;
							}
							updateMenuItemFade(deltaTime, menuIndex, false);
						}
						break;

					// диалог для выхода
					case STATE_QUIT:
						if (subState == 0) {
							// Backdrop hue comes from themeHueShifts[5], as set by the Exit soft
							// key.
							loadHueImages(themeHueShifts[selectedMenuItem]);
							messageLabel = new TextLines("Do you really want to quit?", 0, 100, (byte) 0);
							subState++;
							repaintNeeded = true;
							break;
						}
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
							break;
						}
						if (isKeyPressed(KEY_SELECT_MASK)) {
							// Setting state directly, without setState, ends the loop; run then
							// destroys the MIDlet.
							state = STATE_EXIT;
						}
						break;

					// списки открыток и смсок
					case STATE_POSTCARD_GROUPS:
					case STATE_SMS_GROUPS:
					case STATE_POSTCARD_FIRST_GROUP:
					case STATE_SMS_FIRST_GROUP:
					case STATE_POSTCARD_SELECTED_GROUP:
					case STATE_SMS_SELECTED_GROUP:
						updateTextList(deltaTime);
						break;

					case STATE_FLASH:
						if (subState == 0) {
							flashImage = loadImage("flash");
							flashButton = loadImage("flash_btn");
							repaintNeeded = true;
							subState++;
							break;
						}
						// This screen shows no soft labels, but the right soft key still returns
						// to the menu.
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
						}
						break;

					// прокручиваемый текст из ресурсов
					case STATE_TEXT:
						if (subState == 0) {
							loadHueImages(themeHueShifts[selectedMenuItem]);
							// The text comes from the resource reader created by the first splash.
							String text = SMSMIX_InLove.resourceReader.readText();
							messageLabel = new TextLines(text, 0, 100, (byte) 0);
							scrollOffset = 0;
							visibleRows = 110 / messageLabel.height();
							subState++;
							repaintNeeded = true;
							break;
						}
						// Assumes a repaint, and clears the flag again at the end when no key
						// acted.
						repaintNeeded = true;
						if (isKeyPressed(KEY_NUM2_MASK | KEY_UP_MASK)) {
							if (--scrollOffset < 0)
								scrollOffset = 0;
							break;
						}
						if (isKeyPressed(KEY_NUM8_MASK | KEY_DOWN_MASK)) {
							// Down stops at the last full page: with 25 lines and 10 visible rows
							// the offset stops at 15, and at 0 when all lines fit.
							if (++scrollOffset > messageLabel.lineCount - visibleRows) {
								scrollOffset = Math.max(0, messageLabel.lineCount - visibleRows);
							}
							break;
						}
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
							break;
						}
						repaintNeeded = false;
						break;

					case STATE_FRIEND_SMS:
						if (subState == 0) {
							String link = AppProperties.get(midlet, "Friend-SMS");
							// A missing or blank Friend-SMS property shows an explanation screen;
							// a non-empty value, trimmed, becomes the message body and goes
							// straight to the send menu as kind 3.
							link = (link != null && !"".equals(link.trim())) ? link.trim() : null;
							if (link == null) {
								loadHueImages(themeHueShifts[selectedMenuItem]);
								messageLabel = new TextLines("Your friends want to have such an application as well as you do. Don't be greedy, send a link to this application to all of your friends, right from this place.",
										0, 100, (byte) 0);
								setSoftKeys(null, "Menu");
								repaintNeeded = true;
								subState++;
								break;
							}
							messageBody = link;
							sendMenuKind = 3;
							setState(STATE_SEND_MENU);
							break;
						}
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
						}
						break;

					case STATE_CLUB:
						updateClubScreen(deltaTime);
						break;

					case STATE_WAP_LINK:
						if (subState == 0) {
							// When openWapPage returns true, the main loop ends and the MIDlet is
							// destroyed.
							if (AppInstallInfo.openWapPage(midlet)) {
								state = STATE_EXIT;
								break;
							}
							loadHueImages(themeHueShifts[selectedMenuItem]);
							messageLabel = new TextLines("Check your favourite wap-pages. Other SMS-MiX applications are already there waiting for you!",
									0, 100, (byte) 0);
							setSoftKeys(null, "Menu");
							repaintNeeded = true;
							subState++;
							break;
						}
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
						}
						break;

					// список получателей
					case STATE_CONTACTS_LIST:
						if (subState == 0) {
							loadHueImages(themeHueShifts[selectedMenuItem]);
							// The recipient table starts as three empty columns parsed from an
							// empty string and is kept across visits.
							if (contactList == null)
								contactList = parseContacts("");
							// Two fixed rows, Send and Add recipient, sit above the contacts with
							// selectedRow values −2 and −1; contacts start at row 0, and the menu
							// opens on Add recipient.
							initMenu(new TextLines("LIST OF RECIPIENTS", 0, 128, (byte) 3),
									new TextLines("Send\nAdd recipient\n", 0, 100, (byte) 3),
									contactList[0], contactList[1], 110, 4, -1);
							listMode = true;
							subState++;
							break;
						}
						if (subState == 1) {
							if (updateMenuSelection(deltaTime)) {
								switch (selectedRow) {
									case -2:
										// Send is only offered, and only acts, when at least one
										// recipient number is listed.
										if (contactList[1].lineCount >= 1) {
											setSoftKeys("Send", "Back");
											break;
										}
										setSoftKeys(null, "Back");
										break;

									case -1:
										setSoftKeys("Add", "Back");
										break;

									default:
										setSoftKeys("Delete", "Back");
										break;
								}
								break;
							}
							// Back returns to the send menu, which rebuilds its rows and text box
							// from messageBody.
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								setState(STATE_SEND_MENU);
								break;
							}
							if (isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK)) {
								switch (selectedRow) {
									case -2:
										if (contactList[1].lineCount >= 1)
											setState(STATE_SENDING);
										break;

									case -1:
										setState(STATE_ADD_RECIPIENT);
										break;

									// удаление выбранного контакта
									default: {
										// Deleting removes the same row from the name, number and
										// info columns so they stay aligned, then rebuilds the
										// menu so counts match and the selection goes back to Add
										// recipient.
										TextLines[] recipients = contactList;
										int index = selectedRow;

										if (recipients != null && recipients.length == 3) {
											if (recipients[0] != null && recipients[1] != null && recipients[2] != null) {
												recipients[0].removeRow(index);
												recipients[1].removeRow(index);
												recipients[2].removeRow(index);
											} else {
												System.out.println("deleteContactFromList: ERROR!!! Invalide some pointer of arrays");
											}
										} else {
											System.out.println("deleteContactFromList: ERROR!!! Invalide pointer of array");
										}
										initMenu(new TextLines("LIST OF RECIPIENTS", 0, 128, (byte) 3),
												new TextLines("Send\nAdd recipient\n", 0, 100, (byte) 3),
												contactList[0], contactList[1], 110, 4, -1);
										setSoftKeys("Add", "Back");
										repaintNeeded = true;
										break;
									}
								}
							}
						}
						break;

					case STATE_ADD_RECIPIENT:
						updateAddRecipient(deltaTime);
						break;

					// добавление из адресной книги
					case STATE_ADDRESS_BOOK:
						if (subState == 0) {
							loadHueImages(themeHueShifts[selectedMenuItem]);
							// The address book is read once and cached in addressBookList; the
							// first visit starts a ProgressLoader, shows the heart with a Cancel
							// label and waits in step 3.
							if (addressBookList == null) {
								setSoftKeys(null, "Cancel");
								showHeart(80, "Address book loading");
								if (loader == null)
									loader = new ProgressLoader((byte) 4);
								subState = 3;
								repaintNeeded = true;
								break;
							}
							// Reopening the list keeps the row chosen last time selected.
							initMenu(new TextLines("ADD FROM ADDRESS BOOK", 0, 128, (byte) 3), null,
									addressBookList[0], addressBookList[1], 110, 4, addressBookSelection);
							listMode = true;
							subState++;
							break;
						}
						if (subState == 1) {
							if (!updateMenuSelection(deltaTime)) {
								if (isKeyPressed(KEY_SOFT2_MASK)) {
									setState(STATE_CONTACTS_LIST);
									break;
								}
								if (isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK)) {
									// Adds the chosen entry unless its number is already listed,
									// and remembers the row for the next visit.
									addContactInList(contactList, addressBookList[0].rowText(selectedRow),
											addressBookList[1].rowText(selectedRow),
											addressBookList[2].rowText(selectedRow), true);
									addressBookSelection = selectedRow;
									setState(STATE_CONTACTS_LIST);
								}
							}
							break;
						}
						if (subState == 2) {
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								setState(STATE_CONTACTS_LIST);
							}
							break;
						}
						// Step 3 waits for the loader: Back cancels it; status 1 shows the list,
						// and any other non-zero status shows a no-numbers message in step 2.
						if (subState == 3) {
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								ProgressLoader.clear();
								loader = null;
								hideHeart();
								setState(STATE_CONTACTS_LIST);
								break;
							}
							if (ProgressLoader.status != 0) {
								if (ProgressLoader.status == 1) {
									setSoftKeys("Add", "Back");
									initMenu(new TextLines("ADD FROM ADDRESS BOOK", 0, 128, (byte) 3),
											null, addressBookList[0], addressBookList[1],
											110, 4, addressBookSelection);
									listMode = true;
									subState = 1;
								} else {
									setSoftKeys(null, "Back");
									messageLabel = new TextLines(
											"No phone numbers found.\nPress \"Back\" to get to previous menu.",
											0, 100, (byte) 0);
									subState = 2;
								}
								// The loader is cleared and the heart hidden in both outcomes, so
								// the next step starts without them.
								ProgressLoader.clear();
								loader = null;
								hideHeart();
							}
						}
						break;

					case STATE_SENDING:
						if (subState == 0) {
							// Shows the heart and backdrop first; the send mode then decides the
							// text and which loader runs.
							showHeart(70, "Sending message");
							loadHueImages(themeHueShifts[selectedMenuItem]);
							int loaderType = 1;
							// Mode 2 appends the postcard link and sends as SMS; mode 3 uses
							// loader type 2 when MMS is supported and otherwise appends the link
							// and sends as SMS; mode 1 sends the text alone.
							switch (sendMode) {
								case 2:
									messageBody = messageBody + " " + SMSMIX_InLove.resourceReader.postcardLink(
											SMSMIX_InLove.resourceReader.postcardId(postcardGroup, postcardIndex));
									// FALL THROUGH
								case 1:
									loaderType = 1;
									break;

								case 3:
									if (mmsAvailable) {
										loaderType = 2;
										break;
									}
									// без mms отправляем sms со ссылкой
									messageBody = messageBody + " " + SMSMIX_InLove.resourceReader.postcardLink(
											SMSMIX_InLove.resourceReader.postcardId(postcardGroup, postcardIndex));
									loaderType = 1;
									break;

								default:
									break;
							}

							if (loader == null)
								loader = new ProgressLoader((byte) loaderType);
							subState++;
							repaintNeeded = true;
							break;
						}
						if (subState == 1) {
							// Waits until the loader reports a result or the user presses Cancel.
							if (ProgressLoader.status == 0 && !isKeyPressed(KEY_SOFT2_MASK))
								break;
							// показываем пользователю результат операции
							String messageText;
							// Status 1 reads as sent, any other non-zero status as failed, and
							// status 0 here means the user cancelled.
							if (ProgressLoader.status != 0)
								messageText = (ProgressLoader.status == 1) ? "Message successfully sent" : "Message delivery failed";
							else
								messageText = "Message sending aborted by user";
							messageLabel = new TextLines(messageText + ".\n" + "Press 'Menu' button.", 0, 100, (byte) 0);
							setSoftKeys(null, "Menu");
							ProgressLoader.clear();
							loader = null;
							subState++;
							hideHeart();
							break;
						}
						if (isKeyPressed(KEY_SOFT2_MASK)) {
							setState(STATE_MENU);
						}
						break;

					case STATE_POSTCARD_VIEW:
						if (subState == 0) {
							loadHueImages(themeHueShifts[selectedMenuItem]);
							// The loaded-postcard markers are cleared before loading, so a failed
							// or cancelled load never counts as loaded.
							loadedPostcardGroup = -1;
							loadedPostcardIndex = -1;
							showHeart(87, "Loading postcard");
							if (loader == null) {
								loader = new ProgressLoader((byte) 3);
							}
							// The page label shows the 1-based position, e.g. index 2 of 7 reads
							// <3/7>.
							pageLabel = buildPageLabel(postcardIndex, postcardCount);
							repaintNeeded = true;
							subState++;
							break;
						}
						if (subState == 1) {
							// Status 1 records which postcard is loaded; the left label depends on
							// whether the postcard is being picked for an SMS.
							if (ProgressLoader.status != 0) {
								if (ProgressLoader.status == 1) {
									// запоминаем загруженную открытку
									loadedPostcardGroup = postcardGroup;
									loadedPostcardIndex = postcardIndex;

									if (postcardMode)
										setSoftKeys("Add", "Back");
									else
										setSoftKeys("Send", "Back");
								} else {
									loadedPostcardGroup = -1;
									loadedPostcardIndex = -1;
									// On failure a placeholder image and a retry message are
									// shown, with Load on the left soft key.
									postcardImage = loadImage("zagl");
									messageLabel = new TextLines("Download fail.\nPlease, try again!", 0, 110, (byte) 0);
									scrollOffset = 0;
									setSoftKeys("Load", "Back");
								}

								ProgressLoader.clear();
								loader = null;

								scrollOffset = 0;
								// The picture area is handled as 22 scroll steps of 5 pixels;
								// paint shifts the image up by 5 × scrollOffset.
								visibleRows = 22;
								subState++;
								hideHeart();
								break;
							}
							// Cancel during loading goes back to the list the viewer came from:
							// the first-group list when entered from menu item 2, the selected
							// group otherwise.
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								ProgressLoader.clear();
								loader = null;

								if (selectedMenuItem == 2) {
									setState(STATE_POSTCARD_FIRST_GROUP);
								} else {
									setState(STATE_POSTCARD_SELECTED_GROUP);
								}
								hideHeart();
							}
							break;
						}
						if (subState == 2) {
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								postcardImage = null;
								if (selectedMenuItem == 2) {
									setState(STATE_POSTCARD_FIRST_GROUP);
									break;
								}
								setState(STATE_POSTCARD_SELECTED_GROUP);
								break;
							}
							if (isKeyPressed(KEY_SELECT_MASK)) {
								// Select on the postcard that is loaded goes to the send menu as
								// MMS; on any other postcard it starts a new load.
								if (loadedPostcardGroup == postcardGroup && loadedPostcardIndex == postcardIndex) {
									postcardImage = null;
									sendMode = 3;
									// A postcard picked for an existing SMS keeps that text (kind
									// 1); otherwise the postcard's own entry in the group becomes
									// the message (kind 2).
									if (postcardMode) {
										sendMenuKind = 1;
									} else {
										messageBody = SMSMIX_InLove.resourceReader.postcardLines(loadedPostcardGroup)[loadedPostcardIndex];
										sendMenuKind = 2;
									}
									setState(STATE_SEND_MENU);
									break;
								}
								// нужно загрузить выбранную открытку
								if (loader == null)
									loader = new ProgressLoader((byte) 3);
								repaintNeeded = true;
								showHeart(87, "Loading postcard");
								subState = 1;
								setSoftKeys(null, "Back");
								break;
							}
							// Left and right step through the group and wrap: left from index 0
							// goes to count − 1, right from the last goes to 0.
							if (isKeyPressed(KEY_NUM4_MASK | KEY_NUM6_MASK | KEY_LEFT_MASK | KEY_RIGHT_MASK)) {
								short oldIndex = postcardIndex;
								if (isKeyPressed(KEY_NUM4_MASK | KEY_LEFT_MASK)) {
									if (--postcardIndex < 0)
										postcardIndex += postcardCount;
								} else if (++postcardIndex > postcardCount - 1) {
									postcardIndex -= postcardCount;
								}

								if (oldIndex != postcardIndex) {
									postcardImage = null;
									// Returning to the loaded postcard rebuilds its image from the
									// reader's cached bytes; a downloaded one is loaded again
									// through the loader; any other shows the placeholder with
									// Load.
									if (loadedPostcardGroup == postcardGroup && loadedPostcardIndex == postcardIndex) {
										if (SMSMIX_InLove.resourceReader.imageData != null) {
											postcardImage = Image.createImage(SMSMIX_InLove.resourceReader.imageData, 0,
													SMSMIX_InLove.resourceReader.imageData.length);
											setSoftKeys("Send", "Back");
										} else {
											loadedPostcardGroup = -1;
											loadedPostcardIndex = -1;
											postcardImage = loadImage("zagl");
											messageLabel = new TextLines("Postcard not loaded", 0, 110, (byte) 0);
											scrollOffset = 0;
											setSoftKeys("Load", "Back");
										}
									} else if (SMSMIX_InLove.resourceReader.isDownloaded((byte) postcardGroup, (byte) postcardIndex)) {
										if (loader == null)
											loader = new ProgressLoader((byte) 3);
										showHeart(87, "Loading postcard");
										subState = 1;
										setSoftKeys(null, "Back");
									} else {
										postcardImage = loadImage("zagl");
										messageLabel = new TextLines("Postcard not loaded", 0, 110, (byte) 0);
										scrollOffset = 0;
										setSoftKeys("Load", "Back");
									}
									pageLabel = buildPageLabel(postcardIndex, postcardCount);
									repaintNeeded = true;
								}
								break;
							}
							if (isKeyPressed(KEY_NUM2_MASK | KEY_NUM8_MASK | KEY_UP_MASK | KEY_DOWN_MASK)) {
								int oldScrollOffset = scrollOffset;
								// The offset stays within 0 and 22 − visibleRows; with visibleRows
								// at 22, as set after a load, that bound is 0.
								if (isKeyPressed(KEY_NUM2_MASK | KEY_UP_MASK)) {
									if (--scrollOffset < 0)
										scrollOffset = 0;
								} else if (isKeyPressed(KEY_NUM8_MASK | KEY_DOWN_MASK) && ++scrollOffset > 22 - visibleRows) {
									scrollOffset = Math.max(0, 22 - visibleRows);
								}
								if (oldScrollOffset != scrollOffset)
									repaintNeeded = true;
							}
						}
						break;

					case STATE_SEND_MENU:
						if (subState == 0) {
							loadHueImages(themeHueShifts[selectedMenuItem]);
							// Also refreshes mmsAvailable, which the sending screen reads later.
							String mmsString = (mmsAvailable = FeatureSupport.isMms()) ? "Send via MMS\n" : "";

							// Rows depend on sendMenuKind and on MMS support. Kind 0 is SMS text
							// only, 1 is SMS with an attached postcard, 2 is a postcard picked
							// from a list, and 3 is the Friend-SMS link. The MMS row, when
							// present, shifts later rows down by one: kind 1 with MMS is
							// Send/MMS/Edit/Delete, and without it Send/Edit/Delete. That is why
							// cases 1–3 below test mmsAvailable.
							String[] menuString = {
								"Send via SMS\nEdit message\nAdd postcard",
								"Send via SMS+wap-link\n" + mmsString + "Edit message" + "\n" + "Delete postcard",
								"Send via SMS+wap-link\n" + mmsString + "Edit message" + "\n",
								"Send via SMS\nEdit message\n"
							};
							// The send menu has no title and no fixed rows; every option is a
							// scrollable row, starting on row 0.
							initMenu(null, null, new TextLines(menuString[sendMenuKind], 0, 100, (byte) 3),
									null, 110, 4, 0);
							// Option rows get no left inset on this screen.
							menuPadding = 0;
							if (sendMenuKind != 2 && sendMenuKind != 3) {
								// Here it only picks the backdrop with a band for the page label;
								// listMode is off, so no quick search starts.
								quickNavActive = true;
								// SMS-based kinds show an <i/n> page label, and left/right below
								// switch between SMS texts of the group.
								pageLabel = buildPageLabel(smsIndex, smsCount);
							}
							messageText = new TextLines(messageBody, 0, 113, (byte) 0);
							messageBody = TextLines.wrap(messageBody);
							// Counts the 9-pixel rows that fit between the last option and y =
							// 142. Example: menuY 30 and 3 rows of 15 give 30 + 45 + 1 + 5 = 81,
							// and (142 − 81) / 9 = 6 rows.
							visibleRows = (142 - (menuY + scrollItemCount * rowHeight + 1 + 5)) / 9;
							// −1 means the options have focus; 0 and above mean the message text
							// is being scrolled, which hides the row highlight.
							scrollOffset = -1;
							subState++;
							break;
						}
						if (subState == 1) {
							if (isKeyPressed(KEY_UP_MASK | KEY_DOWN_MASK)) {
								boolean scrolledUp = false;
								boolean moved = false;
								// Down from the last option moves into the text when it has more
								// lines than fit; up while in the text steps back, and stepping
								// above offset 0 returns focus to the options.
								if (isKeyPressed(KEY_DOWN_MASK)
										&& selectedRow >= scrollItemCount - 1
										&& visibleRows < messageText.lineCount) {
									// прокрутка текста сообщения вниз
									if (scrollOffset + visibleRows < messageText.lineCount) {
										setSoftKeys(null, "Cancel");
										scrollOffset++;
										repaintNeeded = true;
									}
								} else if (selectedRow >= scrollItemCount - 1 && scrollOffset >= 0) {
									if (--scrollOffset < 0)
										scrolledUp = true;
									else
										setSoftKeys(null, "Cancel");
									repaintNeeded = true;
								} else
									moved = updateMenuSelection(deltaTime);

								// Soft labels are only reset when the selection moved or focus
								// came back from the text.
								if (!moved && !scrolledUp)
									break;

								// Row meanings follow sendMenuKind and MMS support, as laid out in
								// the menu strings above.
								switch (selectedRow) {
									case 0:
										setSoftKeys("Send", "Cancel");
										break;

									case 1:
										if (mmsAvailable && sendMenuKind != 0 && sendMenuKind != 3) {
											setSoftKeys("Send", "Cancel");
											break;
										}
										setSoftKeys("Edit", "Cancel");
										break;

									case 2:
										if (sendMenuKind == 0) {
											setSoftKeys("Add", "Cancel");
											break;
										}
										if (mmsAvailable) {
											setSoftKeys("Edit", "Cancel");
											break;
										}
										if (sendMenuKind == 1) {
											setSoftKeys("Delete", "Cancel");
										}
										break;

									case 3:
										if (sendMenuKind == 1)
											setSoftKeys("Delete", "Cancel");
										break;

									default:
										break;
								}
								break;
							}
							if (isKeyPressed(KEY_SOFT2_MASK)) {
								// Cancel returns to where the message came from: the main menu for
								// the friend link, the postcard group for kind 2, the SMS group
								// otherwise.
								if (previousState == STATE_FRIEND_SMS) {
									setState(STATE_MENU);
									break;
								}
								if (sendMenuKind == 2) {
									setState(STATE_POSTCARD_SELECTED_GROUP);
									break;
								}
								if (sendMenuKind == 3) {
									setState(STATE_MENU);
									break;
								}
								setState(STATE_SMS_SELECTED_GROUP);
								break;
							}
							// Options act only while focus is on them, not while the text is
							// scrolled.
							if (isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK) && scrollOffset < 0) {
								switch (selectedRow) {
									case 0:
										// Kinds 1 and 2 carry a postcard, so row 0 sends SMS with
										// its link (mode 2); kinds 0 and 3 send the plain text
										// (mode 1).
										if (sendMenuKind != 0 && sendMenuKind != 3)
											sendMode = 2;
										else
											sendMode = 1;
										setState(STATE_CONTACTS_LIST);
										break;

									case 1:
										if (mmsAvailable && sendMenuKind != 0 && sendMenuKind != 3) {
											sendMode = 3;
											setState(STATE_CONTACTS_LIST);
											break;
										}
										setState(STATE_EDIT_MESSAGE);
										break;

									case 2:
										if (sendMenuKind == 0) {
											// Add postcard opens the group list in pick mode;
											// picking and confirming a postcard comes back here as
											// kind 1.
											postcardMode = true;
											setState(STATE_POSTCARD_GROUPS);
											break;
										}
										if (mmsAvailable) {
											setState(STATE_EDIT_MESSAGE);
											break;
										}
										if (sendMenuKind == 1) {
											// Delete postcard turns the menu back into plain SMS
											// by entering the send menu again as kind 0.
											sendMenuKind = 0;
											postcardMode = false;
											setState(STATE_SEND_MENU);
										}
										break;

									case 3:
										if (sendMenuKind == 1) {
											sendMenuKind = 0;
											postcardMode = false;
											setState(STATE_SEND_MENU);
										}
										break;

									default:
										break;
								}
								break;
							}
							// For SMS-based kinds, left/right switch to the neighbouring SMS in
							// the group, wrapping at both ends, and rebuild the text box with
							// focus on Send.
							if (sendMenuKind != 2 && sendMenuKind != 3
									&& isKeyPressed(KEY_NUM4_MASK | KEY_NUM6_MASK | KEY_LEFT_MASK | KEY_RIGHT_MASK)) {
								short oldIndex = smsIndex;
								if (isKeyPressed(KEY_NUM4_MASK | KEY_LEFT_MASK)) {
									if (--smsIndex < 0)
										smsIndex += smsCount;
								} else if (++smsIndex > smsCount - 1) {
									smsIndex -= smsCount;
								}

								if (oldIndex != smsIndex) {
									pageLabel = buildPageLabel(smsIndex, smsCount);
									messageBody = SMSMIX_InLove.resourceReader.smsLines(smsGroup)[smsIndex];
									messageText = new TextLines(messageBody, 0, 113, (byte) 0);
									messageBody = TextLines.wrap(messageBody);
									visibleRows = (142 - (menuY + scrollItemCount * rowHeight + 1 + 5)) / 9;
									scrollOffset = -1;
									selectedRow = 0;
									setSoftKeys("Send", "Cancel");
									repaintNeeded = true;
								}
							}
						}
						break;

					default:
						break;
				}

				// Presses are consumed by this tick, so each press acts at most once.
				pressedKeys = 0;
				// On a repaint tick paint samples the keys itself; otherwise the sample happens
				// here.
				if (repaintNeeded) {
					repaintNeeded = false;
					repaint();
					serviceRepaints();
				} else {
					// Locked against keyPressed and keyReleased, so that no key event falls between
					// the sample and the reset and is lost.
					synchronized (this) {
						updateKeyState();
						// A release queued since the last sample clears every held key, after the
						// press has been seen once.
						if (releasedKeys != 0)
							heldKeys = 0;
						releasedKeys = 0;
					}
				}

				Thread.yield();
				// выдерживаем длительность кадра
				try {
					// Sleeps out the rest of the 50 ms frame; longer ticks run back to back.
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - currentTime) < KEY_STATES_REFRESH_RATE)
						Thread.sleep(KEY_STATES_REFRESH_RATE - elapsed);
				} catch (Exception e) {}

			} else
				Thread.yield();
		}
		Thread.yield();
		// Reached only once state is STATE_EXIT.
		midlet.destroyApp(true);
	}

	/**
	 * Lets other classes cancel a repaint requested earlier in the current tick.
	 */
	public static void clearRepaint() {
		repaintNeeded = false;
	}

	/**
	 * A null or empty text hides that soft label; paint draws the left label near x 24 and the
	 * right near x 107.
	 */
	private static void setSoftKeys(String softKey0, String softKey1) {
		if (softKeyLabels == null)
			softKeyLabels = new TextLines[2];

		softKeyLabels[0] = null;
		softKeyLabels[1] = null;
		if (softKey0 != null && !softKey0.equals(""))
			softKeyLabels[0] = new TextLines(softKey0, 0, 32767, (byte) 1);
		if (softKey1 != null && !softKey1.equals(""))
			softKeyLabels[1] = new TextLines(softKey1, 0, 32767, (byte) 1);
	}

	/**
	 * First frees what the old state loaded, then resets the shared menu layout, key presses and
	 * timers, records the old state and prepares labels or input overlays for the new one; the new
	 * state loads its own data on its next tick since subState becomes 0.
	 */
	static void setState(byte stage) {
		// освобождаем ресурсы покидаемого состояния
		switch (state) {
			case STATE_INIT:
			case STATE_STAGE_1:
			case STATE_STAGE_2:
				splashImage = null;
				break;
			// Leaving the menu also drops the item images and their fade buffer.
			case STATE_MENU:
				menuBack = null;
				TextLines.release(menuItemImages);
				menuItemImages = null;
				splashBuffer = null;
				break;

			case STATE_POSTCARD_GROUPS:
			case STATE_SMS_GROUPS:
			case STATE_POSTCARD_FIRST_GROUP:
			case STATE_SMS_FIRST_GROUP:
			case STATE_POSTCARD_SELECTED_GROUP:
			case STATE_SMS_SELECTED_GROUP:
				notDownloaded = null;
				break;

			case STATE_FLASH:
				flashImage = null;
				flashButton = null;
				break;

			case STATE_CONTACTS_LIST:
			case STATE_ADD_RECIPIENT:
			case STATE_ADDRESS_BOOK:
				quickNavLabel = null;
				break;

			case STATE_SENDING:
				loader = null;
				splashBuffer = null;
				break;

			case STATE_EDIT_MESSAGE:
			case STATE_ENTER_PHONE:
				// Leaving text entry drops the overlay panel.
				overlay = null;
				break;

			case STATE_POSTCARD_VIEW:
				splashBuffer = null;
				loader = null;
				postcardImage = null;
				break;

			case STATE_SEND_MENU:
				messageText = null;
				break;

			default:
				break;
		}

		// Menu window defaults: 100 by 110 pixels at (14, 30) with a 5-pixel row inset; initMenu
		// moves the top and height when a title is present.
		menuX = 14;
		menuY = 30;
		menuWidth = 100;
		menuHeight = 110;
		menuPadding = 5;

		staticItems = null;
		scrollValues = null;
		scrollItems = null;
		titleLabel = null;
		scrollPosition = 0;
		scrollTextWidth = 0;
		scrollTimer = 0;
		visibleRowCount = 0;
		firstVisibleRow = 0;
		selectedRow = 0;
		titleRowHeight = 0;
		rowHeight = 0;
		staticItemCount = 0;
		scrollItemCount = 0;
		titleLineCount = 0;
		// Pending presses are dropped so the key that caused the switch does not also act in the
		// new state.
		pressedKeys = 0;
		quickNavActive = false;
		listMode = false;
		frameTimer = 0;
		messageLabel = null;

		// previousState is recorded before switching. STATE_SEND_MENU reads it to return to the
		// menu after the friend-link flow.
		previousState = state;
		state = stage;
		subState = 0;

		switch (state) {
			case STATE_MENU:
				// Returning to the main menu resets all group and item positions and frees the
				// recolored backdrop, so the next screen recolors it with its own hue.
				postcardGroup = 0;
				smsGroup = 0;
				postcardIndex = 0;
				smsIndex = 0;

				TextLines.release(hueTiles);
				hueTiles = null;
				hueTileWidths = null;
				hueTileHeights = null;
				hueTileX = null;
				hueTileY = null;

				System.gc();
				setSoftKeys("Select", "Exit");
				break;

			case STATE_QUIT:
				setSoftKeys("Yes", "No");
				break;

			case STATE_POSTCARD_GROUPS:
			case STATE_SMS_GROUPS:
				if (postcardMode)
					setSoftKeys("Open", "Back");
				else
					setSoftKeys("Open", "Menu");
				break;

			case STATE_POSTCARD_FIRST_GROUP:
				setSoftKeys("View", "Menu");
				break;

			case STATE_SMS_FIRST_GROUP:
			case STATE_SMS_SELECTED_GROUP:
				setSoftKeys("Next", "Back");
				break;

			case STATE_FLASH:
				setSoftKeys(null, null);
				break;

			case STATE_TEXT:
				setSoftKeys(null, "Back");
				break;

			case STATE_FRIEND_SMS:
			case STATE_WAP_LINK:
				setSoftKeys(null, null);
				break;

			case STATE_CLUB:
				setSoftKeys(null, "Menu");
				break;

			case STATE_CONTACTS_LIST:
				setSoftKeys("Add", "Back");
				break;

			case STATE_ADD_RECIPIENT:
				setSoftKeys("Select", "Back");
				break;

			case STATE_ADDRESS_BOOK:
				setSoftKeys("Add", "Back");
				break;

			case STATE_SENDING:
				setSoftKeys(null, "Cancel");
				break;

			case STATE_EDIT_MESSAGE:
				// Text input overlay: mode 1 edits the message, prefilled with messageBody; mode 2
				// takes a phone number.
				overlay = new OverlayPanel(instance, 1);
				OverlayPanel.setText(messageBody);
				break;

			case STATE_ENTER_PHONE:
				overlay = new OverlayPanel(instance, 2);
				break;

			case STATE_POSTCARD_SELECTED_GROUP:
				setSoftKeys("View", "Back");
				break;

			case STATE_POSTCARD_VIEW:
				setSoftKeys(null, "Back");
				break;

			case STATE_SEND_MENU:
				setSoftKeys("Send", "Cancel");
				break;

			default:
				break;
		}
		System.gc();
	}

	/**
	 * Draws only from the static fields. It also samples keys, which is why run skips its own
	 * sample on ticks that repaint.
	 */
	public final void paint(Graphics g) {
		if (suspended)
			return;

		updateKeyState();

		if (subState != 0) {
			switch (state) {
				case STATE_INIT:
				case STATE_STAGE_1:
				case STATE_STAGE_2:
					// Step 4 is the hand-off to the next screen and is drawn plain black; the
					// first splash has a white background, the others black.
					if (subState == 4)
						paintBackground(g, 0x000000, null);
					else
						paintBackground(g, state == STATE_INIT ? 0xFFFFFF : 0x000000, splashImage);

					// The overlay is a 128 × 8 strip of the fade color drawn 20 times down the
					// 160-pixel screen with alpha, so one 1024-int buffer covers it all.
					if ((subState != 4) && (subState != 2) && (splashBuffer != null))
						for (int i = 0; i < 160; i += 8)
							g.drawRGB(splashBuffer, 0, 128, 0, i, 128, 8, true);
					break;

				// The menu backdrop is drawn in three clipped bands from one image; the middle
				// band uses another part of the image, anchored 70 pixels higher, when the
				// highlight is on items 6 to 8.
				case STATE_MENU:
					g.setClip(0, 0, 128, 160);
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, 160);
					g.setClip(0, 77, 128, 13);
					g.setColor(0x000000);
					g.fillRect(0, 77, 128, 13);

					if (menuBack != null) {
						g.setClip(0, 0, 128, 77);
						g.drawImage(menuBack, 64, 0, Graphics.HCENTER | Graphics.TOP);

						g.setClip(0, 131, 128, 29);
						g.drawImage(menuBack, 64, 201, Graphics.HCENTER | Graphics.BOTTOM);

						g.setClip(0, 90, 128, 41);
						g.drawImage(menuBack, 64, 160 + (menuIndex < 6 ? 41 : -29) - 1,
								Graphics.HCENTER | Graphics.BOTTOM);
					}

					g.setClip(0, 0, 128, 160);
					// Only the highlighted item is drawn, from the fade buffer, so its pulsing
					// alpha shows over the backdrop art.
					if (menuItemImages != null && menuItemImages[menuIndex] != null)
						g.drawRGB(splashBuffer, 0, menuItemWidths[menuIndex], menuLayout[2 * menuIndex],
								menuLayout[2 * menuIndex + 1], menuItemWidths[menuIndex], menuItemHeights[menuIndex], true);
					break;

				// экран для выхода
				case STATE_QUIT:
					paintBackdrop(g, false);
					messageLabel.draw(g, 64, (160 - TextLines.lineHeights[0] * messageLabel.lineCount) >> 1, 0,
							messageLabel.lineCount - 1, Graphics.HCENTER);
					break;

				case STATE_POSTCARD_GROUPS:
				case STATE_SMS_GROUPS:
				case STATE_POSTCARD_FIRST_GROUP:
				case STATE_SMS_FIRST_GROUP:
				case STATE_POSTCARD_SELECTED_GROUP:
				case STATE_SMS_SELECTED_GROUP: {
					paintMenu(g);
					// Icons are centered vertically in each row; y starts one row up because the
					// loop adds a row before drawing.
					int inc = (rowHeight - iconHeight) >> 1;
					int y = menuY + staticItemCount * rowHeight + inc - rowHeight;
					int c = Math.min(firstVisibleRow + visibleRowCount, scrollItemCount);
					for (int i = firstVisibleRow; i < c; i++) {
						// Icon index: base 5 for postcard lists and 8 for SMS lists; a
						// not-downloaded postcard adds 2, and any other row adds 1 when entered
						// from menu items 1 or 3.
						int offset = 5;
						if (state == STATE_SMS_GROUPS || state == STATE_SMS_SELECTED_GROUP || state == STATE_SMS_FIRST_GROUP) {
							offset = 8;
						}
						if (!notDownloaded[i]) {
							if (selectedMenuItem == 1 || selectedMenuItem == 3) {
								offset++;
							}
						} else {
							offset += 2;
						}
						y += rowHeight;
						g.setClip(2, y, iconWidth, iconHeight);
						// The clip shows one icon; shifting the sheet left by offset × iconWidth
						// puts that icon under it.
						g.drawImage(iconSheet, 2 - offset * iconWidth, y, Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, 128, 160);
					break;
				}

				case STATE_FLASH:
					g.setClip(0, 0, 128, 160);
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, 128, 160);
					if (flashImage != null) {
						g.drawImage(flashImage, (128 - flashImage.getWidth()) >> 1, (160 - flashImage.getHeight()) >> 1,
								Graphics.TOP | Graphics.LEFT);
					}
					if (flashButton != null) {
						g.drawImage(flashButton, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
					}
					break;

				case STATE_TEXT:
					paintBackdrop(g, false);
					messageLabel.draw(g, 14, 30, scrollOffset,
							Math.min(scrollOffset + visibleRows, messageLabel.lineCount) - 1, Graphics.LEFT);
					paintScrollbar(g, messageLabel.lineCount, scrollOffset, visibleRows,
							122, 30, visibleRows * messageLabel.height());
					break;

				case STATE_FRIEND_SMS:
				case STATE_CLUB:
				case STATE_WAP_LINK:
					// Step 1, and club steps 3 and 5, show messageLabel centered on the backdrop;
					// step 4 shows only the backdrop under the heart; other steps draw the menu.
					if (subState != 1 && (state != STATE_CLUB || subState != 3 && subState != 5)) {
						if (subState == 4) {
							paintBackdrop(g, false);
							break;
						}
						paintMenu(g);
						break;
					}
					paintBackdrop(g, false);
					messageLabel.draw(g, 64, (160 - TextLines.lineHeights[0] * messageLabel.lineCount) >> 1, 0,
							messageLabel.lineCount - 1, Graphics.HCENTER);
					break;

				case STATE_CONTACTS_LIST:
					paintMenu(g);
					if (scrollItems != null) {
						// иконки рядом с каждым контактом в листе
						paintIconColumn(g, contactList[2], 2);
					}
					break;

				case STATE_ADD_RECIPIENT:
					paintMenu(g);
					if (scrollItems != null) {
						paintIconColumn(g, phoneList[2], 2);
					}
					break;

				case STATE_ADDRESS_BOOK:
					if (subState == 1) {
						paintMenu(g);
						if (scrollItems != null)
							paintIconColumn(g, addressBookList[2], 2);
						break;
					}
					if (subState == 2) {
						paintBackdrop(g, false);
						messageLabel.draw(g, 64, (160 - TextLines.lineHeights[0] * messageLabel.lineCount) >> 1, 0,
								messageLabel.lineCount - 1, Graphics.HCENTER);
						break;
					}
					if (subState == 3) {
						paintBackdrop(g, false);
					}
					break;

				case STATE_SENDING:
					paintBackdrop(g, false);
					if (subState == 2) {
						messageLabel.draw(g, 64, (160 - TextLines.lineHeights[0] * messageLabel.lineCount) >> 1, 0,
								messageLabel.lineCount - 1, Graphics.HCENTER);
					}
					break;

				case STATE_POSTCARD_VIEW:
					paintBackdrop(g, true);
					pageLabel.draw(g, 69, 147 - (TextLines.lineHeights[0] - TextLines.lineHeights[0] >> 1), 0,
							Graphics.HCENTER);
					// Black frame 120 pixels square, with the 110-pixel picture area inset by 5 on
					// each side.
					paintRoundedRect(g, 4, 27, 120, 120, 5, 0, 0xFFFFFF);
					// Nothing is drawn inside the frame while a load is running.
					if (subState != 1) {
						g.setClip(9, 32, 110, 110);
						if (postcardImage != null) {
							// The scrolled view is used when the group matches the loaded one and
							// either the index matches or the postcard is downloaded; otherwise
							// the image is drawn unscrolled with messageLabel centered over it.
							if (!(loadedPostcardGroup == postcardGroup
									&& (loadedPostcardIndex == postcardIndex
									|| SMSMIX_InLove.resourceReader.isDownloaded((byte) postcardGroup, (byte) postcardIndex)))) {
								if (postcardImage != null)
									g.drawImage(postcardImage, 9, 32, Graphics.TOP | Graphics.LEFT);
								if (messageLabel != null)
									messageLabel.draw(g, 64, 32 + (110 - messageLabel.height() * messageLabel.lineCount) / 2, 0,
											messageLabel.lineCount - 1, Graphics.HCENTER);
							} else {
								g.drawImage(postcardImage, 9, 32 - 5 * scrollOffset, Graphics.TOP | Graphics.LEFT);
								paintScrollbar(g, 22, scrollOffset, 22, 124, 32, 110);
							}
						} else {
							g.setColor(0x000000);
							g.fillRect(9, 32, 110, 110);
						}
					}
					break;

				case STATE_SEND_MENU: {
					paintMenu(g);
					g.setClip(0, 0, 128, 160);
					if (sendMenuKind != 2 && sendMenuKind != 3) {
						pageLabel.draw(g, 69, 147 - (TextLines.lineHeights[0] - TextLines.lineHeights[0] >> 1), 0,
								Graphics.HCENTER);
					}

					// окно с текстом сообщения под меню
					int boxY = menuY + scrollItemCount * rowHeight + 1 + 5;
					// The text box is centered in the space between the options and y = 142; lines
					// are 9 pixels apart and the frame adds 5 pixels around them.
					int boxHeight = visibleRows * 9;
					int textY = boxY + (142 - boxY - boxHeight >> 1);
					paintRoundedRect(g, 2, textY - 5, 123, boxHeight + 10, 5, 0, 0xFFFFFF);
					g.setClip(0, 0, 128, 160);
					// A negative scrollOffset means the options have focus, and the text is drawn
					// from its first line.
					int offset = Math.max(scrollOffset, 0);
					int c = Math.min(messageText.lineCount, offset + visibleRows);
					for (int i = offset; i < c; i++)
						messageText.draw(g, 7, textY + 9 * (i - offset), i, Graphics.LEFT);

					if (visibleRows < messageText.lineCount) {
						paintScrollbar(g, messageText.lineCount, offset, visibleRows, 121, textY, boxHeight);
					}
					break;
				}

				default:
					break;
			}
			// софт-клавиши
			if (softKeyLabels != null) {
				if (softKeyLabels[0] != null) {
					g.setClip(0, 0, 128, 160);
					softKeyLabels[0].draw(g, 24, 147, 0, Graphics.HCENTER);
				}
				if (softKeyLabels[1] != null) {
					g.setClip(0, 0, 128, 160);
					softKeyLabels[1].draw(g, 107, 147, 0, Graphics.HCENTER);
				}
			}
		}

		// The heart overlay is drawn last, on top of any screen and even during step 0: the static
		// heart, its pulsing alpha copy, then the caption below.
		if (heartVisible) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(heartImage, (128 - heartImage.getWidth()) >> 1, heartY, Graphics.TOP | Graphics.LEFT);
			g.drawRGB(heartPixels, 0, heartWidth, (128 - heartWidth) >> 1,
					heartY, heartWidth, heartHeight, true);
			heartLabel.draw(g, 64, heartY + heartHeight, 0,
					heartLabel.lineCount - 1, Graphics.HCENTER);
		}
		// Same release handling as the sampling block in run.
		if (releasedKeys != 0)
			heldKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Fills the overlay buffer with fadeColor two ints at a time from both ends; with 1024 ints
	 * the two fronts meet and every index is written.
	 */
	private static void updateSplashBuffer() {
		for (int j = 0, l = splashBuffer.length - 1; j < l; j += 2, l -= 2) {
			splashBuffer[j] = splashBuffer[j + 1] = splashBuffer[l] = splashBuffer[l - 1] = fadeColor;
		}
		repaintNeeded = true;
	}

	/**
	 * On reset it copies the item's pixels into a new buffer, then pulses that buffer's alpha. A
	 * missing image leaves the buffer and repaint flag as they were.
	 */
	private static void updateMenuItemFade(int deltaTime, int index, boolean reset) {
		int width = menuItemWidths[index];
		int height = menuItemHeights[index];

		if (menuItemImages[index] == null)
			return;

		if (reset) {
			splashBuffer = null;
			splashBuffer = new int[width * height];
			menuItemImages[index].getRGB(splashBuffer, 0, width, 0, 0, width, height);
		}

		repaintNeeded = fadeFrame(deltaTime, splashBuffer, width, height);
	}

	/**
	 * Loads cached phone numbers once, offers fixed rows for typing a number and, when supported,
	 * for the address book, and adds a chosen cached number to the recipients.
	 */
	private static void updateAddRecipient(int deltaTime) {
		if (subState == 0) {
			loadHueImages(themeHueShifts[selectedMenuItem]);
			if (phoneList == null) {
				String[] phones;
				try {
					// A failed read leaves the cache empty instead of stopping the screen.
					phones = PhoneCache.load();
				} catch (Exception e) {
					System.out.println("ERROR!!! Can't to read cashed phones");
					phones = new String[0];
				}
				String cached = "";
				// The cached strings are joined with nothing added between them and parsed as
				// name, number and info line triples.
				for (int i = 0; i < phones.length; i++) {
					cached += phones[i];
				}
				phoneList = parseContacts(cached);
			}

			String title = "ADD RECIPIENT";
			String fixedItems = "Enter phone number\n";

			// With the address book the fixed rows are −2 Enter phone number and −1 From address
			// book; without it there is one fixed row, −1 Enter phone number.
			if ((addressBookAvailable = FeatureSupport.isAddressBook())) {
				fixedItems += "From address book\n";
			}

			initMenu(new TextLines(title, 0, 128, (byte) 3),
					new TextLines(fixedItems, 0, 100, (byte) 3),
					phoneList[0], phoneList[1], 110, 4, -1);
			listMode = true;
			subState++;
			return;
		}
		if (subState == 1) {
			if (updateMenuSelection(deltaTime)) {
				switch (selectedRow) {
					// Labels follow that numbering; row −2 exists only when the address book is
					// available.
					case -2:
						if (addressBookAvailable) {
							setSoftKeys("Enter", "Back");
							return;
						}
						break;

					case -1:
						if (addressBookAvailable) {
							setSoftKeys("Select", "Back");
							return;
						}
						setSoftKeys("Enter", "Back");
						return;

					default:
						setSoftKeys("Add", "Back");
						return;
				}
			} else {
				if (isKeyPressed(KEY_SOFT2_MASK)) {
					setState(STATE_CONTACTS_LIST);
					return;
				}
				if (isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK)) {
					switch (selectedRow) {
						case -2:
							if (addressBookAvailable) {
								setState(STATE_ENTER_PHONE);
								return;
							}
							break;

						case -1:
							if (addressBookAvailable) {
								setState(STATE_ADDRESS_BOOK);
								return;
							}
							setState(STATE_ENTER_PHONE);
							return;

						default: {
							String names = phoneList[0].rowText(selectedRow);
							String phones = phoneList[1].rowText(selectedRow);
							String information = phoneList[2].rowText(selectedRow);
							if (contactList == null)
								contactList = parseContacts("");
							// A number that is already listed is not added again.
							addContactInList(contactList, names, phones, information, true);
							setState(STATE_CONTACTS_LIST);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Serves all six list states: on entry it builds a one-column list from the first line of each
	 * entry with a heading and download markers; later ticks move the selection, handle Back by
	 * how the list was reached, and open the next level on select.
	 */
	private static void updateTextList(int dt) {
		if (subState == 0) {
			loadHueImages(themeHueShifts[selectedMenuItem]);

			// строки, которые будут отображаться в листе
			String heading = "";
			String[] strings = null;

			switch (state) {
				case STATE_POSTCARD_GROUPS:
					heading = "POSTCARDS";
					// Pick mode lists every group; otherwise the first entry is skipped, so row r
					// stands for group r + 1, matching the select handling below.
					if (postcardMode) {
						postcardGroup = 0;
						postcardIndex = 0;
						strings = SMSMIX_InLove.resourceReader.postcards;
						break;
					}
					// убираем первую запись
					strings = new String[SMSMIX_InLove.resourceReader.postcards.length - 1];
					System.arraycopy(SMSMIX_InLove.resourceReader.postcards, 1, strings, 0, strings.length);
					break;

				case STATE_SMS_GROUPS:
					heading = "SMS";
					// убираем первую запись
					strings = new String[SMSMIX_InLove.resourceReader.smsMessages.length - 1];
					System.arraycopy(SMSMIX_InLove.resourceReader.smsMessages, 1, strings, 0, strings.length);
					break;

				case STATE_POSTCARD_FIRST_GROUP:
					postcardGroup = 0;
					heading = TextLines.title(SMSMIX_InLove.resourceReader.postcards[postcardGroup]);
					strings = SMSMIX_InLove.resourceReader.postcardLines(postcardGroup);
					break;

				case STATE_SMS_FIRST_GROUP:
					smsGroup = 0;
					heading = TextLines.title(SMSMIX_InLove.resourceReader.smsMessages[smsGroup]);
					strings = SMSMIX_InLove.resourceReader.smsLines(smsGroup);
					break;

				case STATE_POSTCARD_SELECTED_GROUP:
					heading = TextLines.title(SMSMIX_InLove.resourceReader.postcards[postcardGroup]);
					strings = SMSMIX_InLove.resourceReader.postcardLines(postcardGroup);
					break;

				case STATE_SMS_SELECTED_GROUP:
					heading = TextLines.title(SMSMIX_InLove.resourceReader.smsMessages[smsGroup]);
					strings = SMSMIX_InLove.resourceReader.smsLines(smsGroup);
					break;

				default:
					break;
			}

			String rows = "";
			for (int i = 0; i < strings.length; i++) {
				// в список идет только первая строка записи
				int index;
				// Only text before the first newline is listed, e.g. "Spring\nmore" becomes the
				// row "Spring".
				if ((index = strings[i].indexOf('\n')) != -1)
					rows += strings[i].substring(0, index) + "\n";
				else
					rows += strings[i] + "\n";
			}

			// Rows are laid out in a column 96 pixels wide.
			TextLines column = new TextLines(rows, 0, 96, (byte) 3);

			int initIndex = 0;

			switch (state) {
				case STATE_POSTCARD_GROUPS:
					// Without pick mode group g sits on row g − 1; the −1 that group 0 would give
					// is raised to 0 below.
					initIndex = postcardGroup - 1;
					postcardIndex = 0;
					break;

				case STATE_SMS_GROUPS:
					initIndex = smsGroup - 1;
					smsIndex = 0;
					break;

				case STATE_POSTCARD_FIRST_GROUP:
				case STATE_POSTCARD_SELECTED_GROUP:
					initIndex = postcardIndex;
					break;

				case STATE_SMS_FIRST_GROUP:
				case STATE_SMS_SELECTED_GROUP:
					initIndex = smsIndex;
					break;

				default:
					break;
			}

			if (initIndex < 0)
				initIndex = 0;

			initMenu(new TextLines(heading, 0, 128, (byte) 3), null,
					column, null, 110, 4, initIndex);

			// Scrolls so the selected row sits in the middle of the window where it can. Example:
			// 7 visible rows and row 10 of 20 give first row 7; near the end it stops at 20 − 7 =
			// 13.
			firstVisibleRow = Math.min(Math.max(selectedRow - visibleRowCount / 2 + ((visibleRowCount % 2 == 0) ? 1 : 0), 0),
					Math.max(scrollItemCount - visibleRowCount, 0));
			// Marks postcards not yet downloaded; SMS lists leave every mark false.
			notDownloaded = new boolean[strings.length];

			if (state == STATE_POSTCARD_SELECTED_GROUP || state == STATE_POSTCARD_FIRST_GROUP) {
				for (byte i = 0; i < notDownloaded.length; i++) {
					if (!SMSMIX_InLove.resourceReader.isDownloaded((byte) postcardGroup, i)) {
						notDownloaded[i] = true;
					}
				}
			}

			subState++;
			return;
		}
		if (!updateMenuSelection(dt)) {
			// Back: pick mode on the group list returns to the send menu; a selected-group list
			// returns to its group list when reached that way or in pick mode, otherwise to the
			// menu; the remaining lists go to the menu.
			if (isKeyPressed(KEY_SOFT2_MASK)) {
				switch (state) {
					case STATE_POSTCARD_GROUPS:
						if (postcardMode) {
							postcardMode = false;
							setState(STATE_SEND_MENU);
							return;
						}
						break;

					case STATE_SMS_GROUPS:
					case STATE_POSTCARD_FIRST_GROUP:
					case STATE_SMS_FIRST_GROUP:
						break;

					case STATE_POSTCARD_SELECTED_GROUP:
						if (selectedMenuItem == 0) {
							setState(STATE_POSTCARD_GROUPS);
							return;
						}
						if (postcardMode) {
							setState(STATE_POSTCARD_GROUPS);
							return;
						}
						setState(STATE_MENU);
						return;

					case STATE_SMS_SELECTED_GROUP:
						if (selectedMenuItem == 1) {
							setState(STATE_SMS_GROUPS);
							return;
						}
						setState(STATE_MENU);
						return;

					default:
						return;
				}
				setState(STATE_MENU);
				return;
			}
			if (isKeyPressed(KEY_SELECT_MASK)) {
				switch (state) {
					case STATE_POSTCARD_GROUPS:
						// Pick mode lists group 0 too, so the row is the group; otherwise the
						// group is the row plus one.
						if (postcardMode)
							postcardGroup = (short) selectedRow;
						else
							postcardGroup = (short) (selectedRow + 1);
						setState(STATE_POSTCARD_SELECTED_GROUP);
						return;

					case STATE_SMS_GROUPS:
						smsGroup = (short) (selectedRow + 1);
						setState(STATE_SMS_SELECTED_GROUP);
						return;

					case STATE_POSTCARD_FIRST_GROUP:
					case STATE_POSTCARD_SELECTED_GROUP:
						postcardIndex = (short) selectedRow;
						// The group's size is kept for wrapping left/right in the viewer.
						postcardCount = (short) SMSMIX_InLove.resourceReader.postcardLines(postcardGroup).length;
						setState(STATE_POSTCARD_VIEW);
						return;

					case STATE_SMS_FIRST_GROUP:
					case STATE_SMS_SELECTED_GROUP: {
						smsIndex = (short) selectedRow;
						String[] strings;
						smsCount = (short) (strings = SMSMIX_InLove.resourceReader.smsLines(smsGroup)).length;
						// Choosing an SMS makes its full text the message and opens the send menu
						// as plain SMS.
						messageBody = strings[smsIndex];
						sendMode = 1;
						sendMenuKind = 0;
						setState(STATE_SEND_MENU);
						return;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * e.g. index 0 of 12 gives "<1/12>".
	 */
	private static TextLines buildPageLabel(int index, int count) {
		return new TextLines("<" + (index + 1) + "/" + count + ">", 0, 100, (byte) 1);
	}

	/**
	 * Lists releases named in the application properties; choosing one shows its info, Download
	 * runs a loader, and with no release configured a fixed message is shown.
	 */
	private static void updateClubScreen(int dt) {
		if (subState == 0) {
			loadHueImages(themeHueShifts[selectedMenuItem]);

			String[] releases = new String[9];
			String code = null;
			String name = null;

			// список релизов из свойств приложения
			int i = 1;
			// Reads Release-Name-i and Release-Code-i from i = 1, stopping at the first missing or
			// blank code or after i = 8.
			do {
				name = AppProperties.get(midlet, "Release-Name-" + i);
				if ((code = AppProperties.get(midlet, "Release-Code-" + i)) == null
						|| "".equals(code.trim())) {
					code = null;
				} else if (code != null) {
					releases[i - 1] = name;
				}
				i++;
			} while ((code != null) && i < 9);
			// All eight present: the loop stops at i = 9 with no code missing, so count one on.
			if (code != null)
				i++;

			String[] strings;
			// Example: codes 1 to 3 set and 4 missing end the loop at i = 5, giving 5 − 2 = 3
			// releases; code 1 missing ends at i = 2 and lists nothing.
			if (i == 2 && code == null)
				strings = null;
			else {
				strings = new String[i - 2];
				System.arraycopy(releases, 0, strings, 0, i - 2);
			}

			if (strings != null && strings.length != 0) {
				String rows = "";
				for (i = 0; i < strings.length; i++)
					rows += strings[i] + "\n";

				// Release names fill one column 96 pixels wide.
				TextLines column = new TextLines(rows, 0, 96, (byte) 3);

				initMenu(new TextLines("CLUB", 0, 128, (byte) 3), null,
						column, null, 110, 4, 0);
				setSoftKeys("Select", "Menu");
				// Step 2 is the release list; step 1 is the no-release message.
				subState = 2;
				return;
			}

			messageLabel = new TextLines(
					"You can download lots of other SMS-MiX applications by ExampleSoft at the same web- of wap-pages as \"SMS-MiX: In Love\".",
					0, 100, (byte) 0);
			repaintNeeded = true;
			subState = 1;
			return;
		}
		// Steps after the list: 3 shows a release's info with Download, 4 waits for the download
		// loader, and 5 shows the info again after a failed download.
		if (subState != 1 && subState != 2) {
			if (subState == 3) {
				if (isKeyPressed(KEY_SOFT2_MASK)) {
					setState(STATE_CLUB);
					return;
				}
				if (isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK)) {
					showHeart(70, "Sending message");
					if (loader == null) {
						loader = new ProgressLoader((byte) 7);
					}
					setSoftKeys(null, "Cancel");
					subState = 4;
					repaintNeeded = true;
					return;
				}
			} else if (subState == 4) {
				// Cancel stops the download and reopens the club screen, which reads the
				// properties again.
				if (isKeyPressed(KEY_SOFT2_MASK)) {
					ProgressLoader.clear();
					loader = null;
					hideHeart();
					setState(STATE_CLUB);
					return;
				}
				// Success returns to the main menu; any other result shows the release info in
				// step 5, where Back leads to the menu.
				if (ProgressLoader.status != 0) {
					if (ProgressLoader.status == 1) {
						ProgressLoader.clear();
						loader = null;
						hideHeart();
						setState(STATE_MENU);
						return;
					}
					ProgressLoader.clear();
					loader = null;
					messageLabel = new TextLines(
							AppInstallInfo.getReleaseInfo(midlet, (short) (selectedRow + 1)), 0, 100, (byte) 0);
					subState = 5;
					hideHeart();
					return;
				}
			} else if (subState == 5 && isKeyPressed(KEY_SOFT2_MASK)) {
				setState(STATE_MENU);
			}
		} else {
			if (isKeyPressed(KEY_SOFT2_MASK)) {
				setState(STATE_MENU);
				return;
			}
			// Select acts only on the list step and only when this tick did not move the
			// selection.
			if (subState == 2 && !updateMenuSelection(dt) && isKeyPressed(KEY_FIRE_MASK | KEY_SOFT1_MASK)) {
				messageLabel = new TextLines(
						AppInstallInfo.getReleaseInfo(midlet, (short) (selectedRow + 1)), 0, 100, (byte) 0);
				setSoftKeys("Download", "Back");
				repaintNeeded = true;
				subState = 3;
			}
		}
	}

	/** разбирает строку из троек name, number, information в три колонки */
	static TextLines[] parseContacts(String triples) {
		// Input lines are taken in groups of three; a trailing incomplete group is left out by the
		// strings.length / 3 bound.
		String[] strings = TextLines.split(triples, "\n");

		String names = "";
		String phones = "";
		String information = "";

		for (int i = 0; i < strings.length / 3; i++) {
			String name = strings[i * 3];
			String separator = "";
			// The placeholder name "No name" is not shown. Other rows read "name / number"; the
			// phone column holds the number alone.
			if (name.trim().equals("No name")) {
				separator = "";
			} else
				separator = name + " / ";
			names += separator + strings[i * 3 + 1] + "\n";
			phones += strings[i * 3 + 1] + "\n";
			information += strings[i * 3 + 2] + "\n";
		}

		TextLines[] lists = new TextLines[3];
		// Three row-aligned columns: display names, bare numbers, and the info column that
		// paintIconColumn reads for row icons.
		lists[0] = new TextLines(names, 0, 96, (byte) 3);
		lists[1] = new TextLines(phones, 0, 96, (byte) 1);
		lists[2] = new TextLines(information, 0, 96, (byte) 1);
		return lists;
	}

	/** добавляем новый контакт в уже считанный лист, если такого номера там еще нет */
	static boolean addContactInList(TextLines[] destination, String name, String phone, String information, boolean addNullName) {
		// Only a three-column table is accepted; the trimmed number is compared against every
		// listed number, and a match returns false without adding anything.
		if (destination == null || destination.length != 3) {
			System.out.println("addContactInList: ERROR!!! Invalide pointer of array");
			return false;
		} else {
			name = name.trim();
			phone = phone.trim();
			information = information.trim();

			for (int j = 0; j < destination[1].lineCount; j++)
				if (phone.equals(destination[1].rowText(j).trim())) {
					return false;
				}

			// The entry is written to all three columns in the same way so rows stay aligned; true
			// reports that it was added.
			destination[0].setText(name, true);
			destination[1].setText(phone, true);
			destination[2].setText(information, true);
			return true;
		}
	}

	/**
	 * Sets the shared layout read by paintMenu and updateMenuSelection: scrollable rows with an
	 * optional full text per row, optional fixed rows above them, and an optional title that
	 * pushes the window down.
	 */
	private static void initMenu(TextLines title, TextLines staticItems,
			TextLines scrolledItems, TextLines row2, int height, int delta,
			int selectedIndex) {

		// At least one of scrollable or fixed rows is needed; otherwise the previous layout is
		// left as it was.
		if ((scrolledItems == null) && (staticItems == null)) {
			System.out.println("initMenuCommon: ERROR!!! Scrolled and Static Items is null");
			return;
		}
		MainCanvas.scrollItems = scrolledItems;
		MainCanvas.scrollValues = row2;

		scrollItemCount = 0;
		int rowLabelHeight = 0;

		if (MainCanvas.scrollItems != null) {
			if (MainCanvas.scrollValues != null
					&& MainCanvas.scrollItems.lineCount != MainCanvas.scrollValues.lineCount)
				System.out.println(
						"initMenuCommon: ERROR!!! Defferent amount of lines in Scrolled Rows: row = "
						+ MainCanvas.scrollItems.lineCount + "; row2 = " + MainCanvas.scrollValues.lineCount);

			scrollItemCount = MainCanvas.scrollItems.lineCount;
			rowLabelHeight = MainCanvas.scrollItems.height();
		}

		MainCanvas.titleLabel = title;
		// Title rows are at least as tall as an icon plus 4 pixels.
		titleRowHeight = iconHeight + 4;
		titleLineCount = 0;

		if (titleLabel != null) {
			titleLineCount = titleLabel.lineCount;
			titleRowHeight = Math.max(titleRowHeight, titleLabel.height());
		}

		MainCanvas.staticItems = staticItems;

		staticItemCount = 0;
		int rowLabelHeight2 = 0;
		if (MainCanvas.staticItems != null) {
			staticItemCount = MainCanvas.staticItems.lineCount;
			rowLabelHeight2 = MainCanvas.staticItems.height();
		}

		// All rows share one height: the taller of the two row texts, or icon height plus 4.
		rowHeight = Math.max(Math.max(rowLabelHeight2, rowLabelHeight), iconHeight + 4);

		// Title lines are taken off the 110-pixel window. Example: one 16-pixel title line gives
		// menuY 46 and height 94; with 15-pixel rows and 2 fixed rows, (94 − 30) / 15 = 4
		// scrollable rows show.
		menuHeight = 110 - titleRowHeight * titleLineCount;
		menuY = 30 + titleRowHeight * titleLineCount;
		visibleRowCount = (menuHeight - staticItemCount * rowHeight) / rowHeight;
		// A negative index selects a fixed row: −1 is the last fixed row and −staticItemCount the
		// first.
		selectedRow = selectedIndex;
		firstVisibleRow = 0;

		repaintNeeded = true;

		scrollTimer = 0;
	}

	/** обработка перемещения по меню, возвращает true если выбранная строка изменилась */
	private static boolean updateMenuSelection(int dt) {
		boolean moved = false;
		int oldSelectedRow = selectedRow;

		// Up and down run through fixed and scrollable rows as one ring: down from the last
		// scrollable row goes to the first fixed row, −staticItemCount, and up from there goes
		// back to the last.
		if (isKeyPressed(KEY_UP_MASK | KEY_DOWN_MASK)) {
			if (isKeyPressed(KEY_DOWN_MASK)) {
				if (++selectedRow >= scrollItemCount)
					selectedRow = -staticItemCount;
			} else if (--selectedRow < -staticItemCount) {
				selectedRow = scrollItemCount - 1;
			}
			// A direction key cancels a quick search in progress.
			if (listMode)
				quickNavActive = false;

		} else if (listMode) {
			// быстрый поиск по первой букве с цифровой клавиатуры
			if (isKeyPressed(KEY_NUM1_MASK | KEY_NUM2_MASK | KEY_NUM3_MASK | KEY_NUM4_MASK | KEY_NUM5_MASK
					| KEY_NUM6_MASK | KEY_NUM7_MASK | KEY_NUM8_MASK | KEY_NUM9_MASK)) {
				typeTimer = 0;
				// A new search starts on the first character of the key.
				if (!quickNavActive) {
					quickNavGroup = 0;
					quickNavIndex = 0;
				}

				quickNavActive = true;

				int group;
				if (isKeyPressed(KEY_NUM2_MASK)) {
					group = 2;
				} else if (isKeyPressed(KEY_NUM3_MASK)) {
					group = 3;
				} else if (isKeyPressed(KEY_NUM4_MASK)) {
					group = 4;
				} else if (isKeyPressed(KEY_NUM5_MASK)) {
					group = 5;
				} else if (isKeyPressed(KEY_NUM6_MASK)) {
					group = 6;
				} else if (isKeyPressed(KEY_NUM7_MASK)) {
					group = 7;
				} else if (isKeyPressed(KEY_NUM8_MASK)) {
					group = 8;
				} else if (isKeyPressed(KEY_NUM9_MASK)) {
					group = 9;
				} else if (isKeyPressed(KEY_NUM1_MASK)) {
					group = 1;
				} else if (isKeyPressed(KEY_NUM0_MASK)) {
					group = 0;
				} else {
					System.out.println("ERROR!!! controlListQuickNav:");
					group = 0;
				}

				// Pressing the same digit again steps to its next character and wraps; a different
				// digit starts on its first character.
				if (group != quickNavGroup) {
					quickNavGroup = (byte) group;
					quickNavIndex = 0;
					quickNavLength = (byte) KEY_CHARS[group].length();
				} else {
					quickNavLength = (byte) KEY_CHARS[group].length();
					quickNavIndex = (byte) ((quickNavIndex + 1) % quickNavLength);
				}

				// предыдущий, текущий и следующий символы клавиши
				String text = "";
				// Builds a three-line label of previous, current and next character; at index 0
				// the first line stays empty, and at the last index the next slot wraps to the
				// first character.
				for (int i = 0; i < 3; i++) {
					int index;
					if ((index = i + quickNavIndex - 1) >= 0) {
						text += KEY_CHARS[quickNavGroup].charAt(index % quickNavLength);
					}
					text += "\n";
				}

				quickNavLabel = new TextLines(text, 0, 100, (byte) 0);
				repaintNeeded = true;

			} else if (quickNavActive && ((typeTimer += dt) >= 1000)) {
				// символ выбран - переходим к первой строке, начинающейся с него
				quickNavActive = false;
				// After 1 s with no further digit the current character is taken and the selection
				// jumps to the row findRow returns for it; with no match it stays.
				repaintNeeded = true;
				char c = KEY_CHARS[quickNavGroup].charAt(quickNavIndex);
				int row;
				if ((row = scrollItems.findRow(c)) != -1)
					selectedRow = row;
			}
		}

		// Keeps the selection centered with the same formula used when a list opens.
		firstVisibleRow = Math.min(Math.max(selectedRow - visibleRowCount / 2 + ((visibleRowCount % 2 == 0) ? 1 : 0), 0),
				Math.max(scrollItemCount - visibleRowCount, 0));

		if (oldSelectedRow != selectedRow) {
			repaintNeeded = true;
			// A newly selected row with full text restarts its marquee from the left edge.
			if (selectedRow >= 0 && scrollValues != null) {
				scrollTimer = 0;
				scrollPosition = 0;
				scrollTextWidth = scrollValues.rowWidth(selectedRow);
			}
			moved = true;
		}

		// скорость прокрутки текста выделенной строки меняется боковыми клавишами
		int scrollTextStep = 0;
		// Holding left adds 3 pixels per step and holding right subtracts 5, which runs the text
		// backward; the base speed is 4 pixels per 80 ms.
		if (isKeyHeld(KEY_LEFT_MASK)) {
			scrollTextStep = 3;
		} else if (isKeyHeld(KEY_RIGHT_MASK)) {
			scrollTextStep = -5;
		}

		if (selectedRow >= 0) {
			int step = scrollTextStep;
			// The marquee runs only for rows wider than the visible width. Example: 170 ms with no
			// side key gives 170 / 80 = 2 steps of 4 pixels, and the 10 ms left over is kept by
			// the modulo.
			if (scrollValues != null
					&& scrollValues.rowWidth(selectedRow) > menuWidth - menuPadding
					&& (scrollTimer += dt) >= 80) {
				if ((scrollPosition += (step + 4) * (scrollTimer / 80)) >= scrollTextWidth) {
					// текст ушел целиком - начинаем сначала
					scrollPosition -= scrollTextWidth + (menuWidth - menuPadding);
				}
				scrollTimer %= 80;
				repaintNeeded = true;
			}
		}

		return moved;
	}

	/**
	 * Draws backdrop, title, row highlight, fixed and scrollable rows, scrollbar and quick-search
	 * label from the layout set by initMenu.
	 */
	private static void paintMenu(Graphics g) {
		// рисуем фон
		paintBackdrop(g, quickNavActive);

		// рисуем заголовок окна
		if (titleLabel != null) {
			titleLabel.draw(g, 64, menuY - titleRowHeight * titleLineCount, 0, titleLineCount - 1,
					Graphics.HCENTER, titleRowHeight);
		}

		// выделение строки не рисуется, пока прокручивается текст сообщения
		if (state != STATE_SEND_MENU || scrollOffset < 0) {
			// The highlight is a bar in the theme color with white edges and trimmed corners on
			// the right.
			int top = menuY + rowHeight * staticItemCount;
			int rowY = top + (selectedRow - firstVisibleRow) * rowHeight;
			g.setClip(0, 0, 128, 160);
			g.setColor(themeColors[selectedMenuItem]);
			g.fillRect(0, rowY + 1, 118, rowHeight - 2);
			g.setColor(0xFFFFFF);
			g.drawLine(0, rowY, 116, rowY);
			g.drawLine(0, rowY + rowHeight - 1, 116, rowY + rowHeight - 1);
			g.drawLine(118, rowY + 2, 118, rowY + rowHeight - 3);
			g.drawLine(117, rowY + 1, 117, rowY + 1);
			g.drawLine(117, rowY + rowHeight - 2, 117, rowY + rowHeight - 2);
		}

		// рисуем невыделяемые пункты окна
		if (staticItems != null) {
			g.setClip(0, 0, 128, 160);
			int y2 = (rowHeight - staticItems.height()) >> 1;
			// Fixed rows are drawn one row height apart from menuY.
			staticItems.draw(g, menuX, menuY + y2, 0, staticItemCount - 1, Graphics.LEFT, rowHeight);
		}

		// рисуем выделяемые пункты окна
		if (scrollItems != null) {
			int y2 = (rowHeight - scrollItems.height()) >> 1;
			y2 += menuY + staticItemCount * rowHeight - rowHeight;

			for (int i = firstVisibleRow, c = Math.min(firstVisibleRow + visibleRowCount, scrollItemCount);
					i < c; i++) {
				y2 += rowHeight;
				// The clip keeps marquee text inside the window.
				g.setClip(menuX + menuPadding, menuY, menuWidth - menuPadding, menuHeight);
				// прокрутка выделенного текста
				if (selectedRow >= 0 && i == selectedRow && scrollValues != null)
					scrollValues.draw(g, menuX + menuPadding - scrollPosition, y2, i, Graphics.LEFT);
				else
					scrollItems.draw(g, menuX + menuPadding, y2, i, Graphics.LEFT);
			}
		}

		// The scrollbar start uses the centering formula without the end limit; paintScrollbar
		// clamps it.
		paintScrollbar(g, scrollItemCount,
				Math.max(selectedRow - visibleRowCount / 2 + ((visibleRowCount % 2 == 0) ? 1 : 0), 0),
				visibleRowCount,
				122,
				menuY + staticItemCount * rowHeight,
				visibleRowCount * rowHeight);

		// символы быстрого поиска
		if (listMode && quickNavActive) {
			g.setClip(0, 0, 128, 160);
			g.setColor(themeColors[selectedMenuItem]);
			// The label is centered on the current character, with the previous one right-aligned
			// to the box's left edge and the next left-aligned to its right edge; the width is
			// made even so both halves match.
			int width = quickNavLabel.rowWidth(1);
			width += width % 2;
			int qnY = 147 - (TextLines.lineHeights[0] - TextLines.lineHeights[0] >> 1);
			int qnMargin = TextLines.margins[quickNavLabel.styleIndex];
			g.fillRect((128 - width >> 1) - qnMargin, qnY, width + qnMargin * 2, quickNavLabel.height());
			quickNavLabel.draw(g, (128 - width >> 1) - qnMargin, qnY, 0, Graphics.RIGHT);
			quickNavLabel.draw(g, 64, qnY, 1, Graphics.HCENTER);
			quickNavLabel.draw(g, (width + 128 >> 1) + qnMargin, qnY, 2, Graphics.LEFT);
		}
	}

	/**
	 * Draws one icon per visible row, picked by column.charAt(i): F, H, M and W give strip icons
	 * 1, 0, 2 and 3, anything else icon 4.
	 */
	private static void paintIconColumn(Graphics g, TextLines column, int typeRowIndex) {
		int inc = (rowHeight - iconHeight) >> 1;
		int y = menuY + staticItemCount * rowHeight + inc - rowHeight;
		int c = Math.min(firstVisibleRow + visibleRowCount, scrollItemCount);
		for (int i = firstVisibleRow; i < c; i++) {
			int iconOffset;
			switch (column.charAt(i)) {
				case 'F':
					iconOffset = 1;
					break;
				case 'H':
					iconOffset = 0;
					break;
				case 'M':
					iconOffset = 2;
					break;
				case 'W':
					iconOffset = 3;
					break;
				default:
					iconOffset = 4;
					break;
			}
			y += rowHeight;
			g.setClip(2, y, iconWidth, iconHeight);
			g.drawImage(iconSheet, 2 - iconOffset * iconWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Clears the full 128 × 160 screen and centers the optional image on it.
	 */
	private static void paintBackground(Graphics g, int backgroundColor, Image splashImage) {
		g.setClip(0, 0, 128, 160);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 128, 160);
		if (splashImage != null)
			g.drawImage(splashImage, (128 - splashImage.getWidth()) >> 1, (160 - splashImage.getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT);
	}

	/** загружает фон и сдвигает его оттенок на shiftHue градусов */
	private static void loadHueImages(int shiftHue) {
		// Tiles stay cached until a return to the main menu frees them, so the first screen after
		// the menu decides the hue.
		if (hueTiles != null)
			return;

		hueTiles = new int[7][];
		hueTileWidths = new int[7];
		hueTileHeights = new int[7];
		hueTileX = new int[7];
		hueTileY = new int[7];

		Image image = null;
		for (int i = 0; i < 7; i++) {
			// A tile that fails to load is skipped and keeps size 0.
			if ((image = loadImage("back_hue_" + i)) != null) {
				int width = image.getWidth();
				int height = image.getHeight();

				hueTiles[i] = new int[width * height];
				image.getRGB(hueTiles[i], 0, width, 0, 0, width, height);

				for (int j = 0; j < width * height; j++) {
					int pixel = hueTiles[i][j];

					// Each pixel goes from RGB to HSV, with saturation and brightness as 0–100 and
					// hue in degrees, has its hue rotated, then goes back to RGB.
					redChannel = (pixel >> 16) & 0xff;
					greenChannel = (pixel >> 8) & 0xff;
					blueChannel = pixel & 0xff;

					int cMin = Math.min(Math.min(redChannel, greenChannel), blueChannel);
					int cMax = Math.max(Math.max(redChannel, greenChannel), blueChannel);
					int diff = cMax - cMin;
					// яркость в диапазоне 0 ... 100
					brightness = cMax * 100 / 255;

					if (diff == 0) {
						hue = 0;
						saturation = 0;
					} else {
						saturation = diff * 100 / cMax;

						if (redChannel == cMax) {
							hue = 60 * (greenChannel - blueChannel) / diff;
						} else if (greenChannel == cMax) {
							hue = 120 + 60 * (blueChannel - redChannel) / diff;
						} else if (blueChannel == cMax) {
							hue = 240 + 60 * (redChannel - greenChannel) / diff;
						}
					}

					// Grey pixels, with saturation 0, keep their original value; colored pixels
					// come out fully opaque.
					if (saturation != 0) {
						// HSV -> RGB в фиксированной точке 2^14
						int hueFixed = ((hue = (hue + shiftHue) % 360) << 14) / 360;
						int saturationFixed = (saturation << 14) / 100;
						int brightnessFixed = (brightness << 14) / 100;

						if (saturationFixed == 0) {
							blueChannel = brightnessFixed;
							greenChannel = brightnessFixed;
							redChannel = brightnessFixed;
						} else {
							int hueSixths = hueFixed * 6;
							int sector = hueSixths >> 14;
							// p = V(1 − S), q = V(1 − S·f), t = V(1 − S·(1 −
							// f)), all in the same fixed point. Each sector below assigns them to
							// different channels.
							int p = brightnessFixed * (16384 - saturationFixed) >> 14;
							int q = brightnessFixed * (16384 - (saturationFixed * (hueSixths - (sector << 14)) >> 14)) >> 14;
							int t = brightnessFixed * (16384 - (saturationFixed * (16384 - (hueSixths - (sector << 14))) >> 14)) >> 14;

							switch (sector) {
								case 0:
									redChannel = brightnessFixed;
									greenChannel = t;
									blueChannel = p;
									break;

								case 1:
									redChannel = q;
									greenChannel = brightnessFixed;
									blueChannel = p;
									break;

								case 2:
									redChannel = p;
									greenChannel = brightnessFixed;
									blueChannel = t;
									break;

								case 3:
									redChannel = p;
									greenChannel = q;
									blueChannel = brightnessFixed;
									break;

								case 4:
									redChannel = t;
									greenChannel = p;
									blueChannel = brightnessFixed;
									break;

								default:
									redChannel = brightnessFixed;
									greenChannel = p;
									blueChannel = q;
									break;
							}
						}
						// Back to 0–255 as 255 × value / 16384.
						redChannel = 255 * redChannel >> 14;
						greenChannel = 255 * greenChannel >> 14;
						blueChannel = 255 * blueChannel >> 14;
						hueTiles[i][j] = blueChannel + (greenChannel << 8) + (redChannel << 16) - 16777216;
					}
				}

				hueTileWidths[i] = width;
				hueTileHeights[i] = height;
			}
		}

		System.gc();

		// Tile layout on the 128 × 160 screen: 0 top-left, 1 under it, 2 on the right edge above
		// 5, 3 on the bottom row right of 4, 4 bottom-left and 5 bottom-right.
		hueTileX[1] = 0;
		hueTileY[0] = 0;
		hueTileX[0] = 0;
		hueTileY[1] = hueTileHeights[0];
		hueTileX[2] = 128 - hueTileWidths[2];
		hueTileY[2] = 160 - hueTileHeights[5] - hueTileHeights[2];
		hueTileX[3] = hueTileWidths[4];
		hueTileY[3] = 160 - hueTileHeights[3];
		hueTileX[4] = 0;
		hueTileY[4] = 160 - hueTileHeights[4];
		hueTileX[5] = 128 - hueTileWidths[5];
		hueTileY[5] = 160 - hueTileHeights[5];

		// фрагмент 6 заменяет фрагмент 3
		hueTileX[6] = hueTileX[3];
		hueTileY[6] = hueTileY[3];
	}

	/**
	 * Draws tiles 0–5 on black; without paintItem tile 6 takes tile 3's place, giving two versions
	 * of the bottom band. Tiles are drawn ignoring alpha, and loadHueImages must have run first,
	 * since hueTiles is indexed directly.
	 */
	private static void paintBackdrop(Graphics g, boolean paintItem) {
		int i, j;
		paintBackground(g, 0x000000, null);

		for (i = 0; i < 6; i++) {
			j = i;
			if (!paintItem && i == 3)
				j = 6;

			if (hueTiles[j] != null)
				g.drawRGB(hueTiles[j], 0, hueTileWidths[j], hueTileX[j],
						hueTileY[j], hueTileWidths[j], hueTileHeights[j], false);
		}
	}

	/**
	 * Fills a black rectangle with rounded corners inside the given box and outlines it; with the
	 * corner image the outline is white and image corners are drawn, otherwise the outline and arc
	 * corners use color.
	 */
	private static void paintRoundedRect(Graphics g, int x, int y, int width,
			int height, int size, int mask, int color) {
		// The corner image is loaded once and holds corners side by side, so one corner is half
		// its width. A missing image leaves cornerImage null, so arcs are drawn and the load is
		// tried again on the next call.
		if (cornerImage == null)
			try {
				cornerSize = (cornerImage = loadImage("corners")).getWidth() >> 1;
			} catch (Exception e) {
				// без картинки углы рисуются дугами
			}

		g.setClip(x, y, width, height);

		g.setColor(0x000000);

		g.fillRect(x + 5, y + 1, width - 10, height - 2);
		g.fillRect(x + 1, y + 5, 4, height - 10);
		g.fillRect(x + width - 5, y + 5, 4, height - 10);

		g.fillArc(x + 1, y + 1, 10, 10, 90, 90);
		g.fillArc(x + 1, y + height - 10 - 1, 10, 10, 180, 90);
		g.fillArc(x + width - 10 - 1, y + 1, 10, 10, 0, 90);
		g.fillArc(x + width - 10 - 1, y + height - 10 - 1, 10, 10, 270, 90);

		g.setColor(cornerImage == null ? color : 0xFFFFFF);

		g.drawLine(x, y + 5, x, y + height - 5 - 1);
		g.drawLine(x + width - 1, y + 5, x + width - 1, y + height - 5 - 1);
		g.drawLine(x + 5, y, x + width - 5 - 1, y);
		g.drawLine(x + 5, y + height - 1, x + width - 5 - 1, y + height - 1);

		if (cornerImage == null) {
			g.fillArc(x, y, 10, 10, 90, 90);
			g.fillArc(x, y + height - 10, 10, 10, 180, 90);
			g.fillArc(x + width - 10, y, 10, 10, 0, 90);
			g.fillArc(x + width - 10, y + height - 10, 10, 10, 270, 90);
		} else {
			// Each corner is drawn by clipping to a cornerSize square and anchoring the image at
			// that same corner, so the matching corner of the image shows.
			g.setClip(x, y, cornerSize, cornerSize);
			g.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);

			g.setClip(x + width - cornerSize, y, cornerSize, cornerSize);
			g.drawImage(cornerImage, x + width, y, Graphics.TOP | Graphics.RIGHT);

			g.setClip(x, y + height - cornerSize, cornerSize, cornerSize);
			g.drawImage(cornerImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);

			g.setClip(x + width - cornerSize, y + height - cornerSize, cornerSize, cornerSize);
			g.drawImage(cornerImage, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Loads "/name.png" from the application's resources; any failure is logged and gives null, so
	 * callers must allow for null.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception error) {
			System.out.println("!!! Can't to load Image:" + name + ": " + error.getMessage());
			return null;
		}
	}

	private static void paintScrollbar(Graphics g, int lineCount, int firstLine,
			int maxCount, int rx, int ry, int max) {
		if (lineCount <= maxCount)
			return;

		if (firstLine < 0)
			firstLine = 0;

		if (firstLine > (lineCount - maxCount))
			firstLine = (lineCount - maxCount);

		int height = max * maxCount / lineCount;

		int markPosition = max * firstLine / lineCount;
		g.setClip(0, 0, 128, 160);
		g.setColor(139 << 16 | 139 << 8 | 139);
		g.drawLine(rx + 1, ry, rx + 1, ry + max);
		g.setColor(0xFFFFFF);
		g.drawLine(rx + 1, ry + markPosition, rx + 1, ry + markPosition + height);
	}

	/**
	 * Shows the busy overlay centered on y with a caption; the pulsing pixel copy is rebuilt only
	 * when splashBuffer is null.
	 */
	private static void showHeart(int y, String text) {
		Image image;
		if (splashBuffer == null && (image = loadImage("heart_a")) != null) {
			heartWidth = image.getWidth();
			heartHeight = image.getHeight();
			heartPixels = new int[heartWidth * heartHeight];
			image.getRGB(heartPixels, 0, heartWidth, 0, 0, heartWidth, heartHeight);
		}

		if (heartImage == null)
			heartImage = loadImage("heart");

		heartLabel = new TextLines(text, 0, 100, (byte) 0);
		// heartY is the top edge, so y is where the heart's vertical center lands.
		heartY = y - (heartImage.getHeight() >> 1);
		heartVisible = true;
	}

	/**
	 * Hiding also drops splashBuffer, the heart image and caption, and asks for a repaint.
	 */
	private static void hideHeart() {
		heartVisible = false;
		splashBuffer = null;
		heartImage = null;
		heartLabel = null;
		System.gc();
		repaintNeeded = true;
	}

	/** пульсация прозрачности пикселей с периодом в 1 секунду */
	private static boolean fadeFrame(int deltaTime, int[] pixels, int width, int height) {
		if (pixels == null || width == 0 || width == 0) {
			return false;
		}

		int alpha;
		// Alpha rises from 0 to 255 over the first 500 ms and falls back over the next 500: 524 /
		// 1024 is about 0.512 per ms, so 500 ms gives 255. Past 1000 ms it is 0 for one tick and
		// the timer wraps.
		if ((frameTimer += deltaTime) <= 500) {
			alpha = (524 * frameTimer) >> 10;
			alpha = alpha > 255 ? 255 : alpha;
		} else if (frameTimer <= 1000) {
			alpha = 255 - ((524 * (frameTimer - 500)) >> 10);
			alpha = (alpha < 0) ? 0 : alpha;
		} else {
			alpha = 0;
			frameTimer -= 1000;
		}

		// Only the alpha byte is rewritten and the color bits are kept, so repeated calls do not
		// wear down the image.
		for (int i = 0; i < width * height; i++)
			pixels[i] = (pixels[i] & 0x00FFFFFF) | (alpha << 24);

		// Any non-null buffer returns true, so the caller repaints on every tick while a pulse
		// runs.
		return true;
	}
}
