/*
 * Draws the home-screen widgets in three sizes (normal, small, tiny) from one static state object,
 * choosing a layout by the object's state and hunt outcome. prepare stores the context, widget
 * manager and id arrays, and configure installs the state object and builds the small widget's
 * page list. render then picks the login prompt, an error, the working view, horn-ready, a
 * countdown or a paged hunt result, and pushes RemoteViews to every id of each size. Each render
 * leaves a delay in delaySecs for getDelaySecs to report: 1 for a ticking countdown, 2 for
 * rotating result pages. Tap actions are cached PendingIntents, and missing mouse thumbnails are
 * drawn later through callbacks queued on the state object.
 */
package com.melvoto.android.mousehunt.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import com.melvoto.android.mousehunt.MainActivity;
import com.melvoto.android.mousehunt.R;

import java.util.ArrayList;

public class WidgetView {

	/**
	 * Sentinel meaning no timed re-render; getDelaySecs also returns it for any zero or negative
	 * delay.
	 */
	public static final int NO_UPDATE = -1;
	/**
	 * Page kinds for the small widget's rotation, stored in smallWidgetPage by configure. Values
	 * are shared across outcome groups (1 and 2 appear more than once) because each group reads
	 * them in its own switch in renderHuntResult.
	 */
	private static final int SMALL_WIDGET_STAT_PAGE = 0;
	private static final int SMALL_WIDGET_CAUGHT_PAGE = 1;
	private static final int SMALL_WIDGET_NAME_PAGE = 2;
	private static final int SMALL_WIDGET_LOOT_PAGE = 3;
	private static final int SMALL_WIDGET_GOLD_PAGE = 4;
	private static final int SMALL_WIDGET_POINT_PAGE = 5;
	private static final int SMALL_WIDGET_DNA_PAGE = 1;
	private static final int SMALL_WIDGET_DNAS_PAGE = 2;
	private static final int SMALL_WIDGET_DNC_PAGE = 1;
	private static final int SMALL_WIDGET_DNCD_DAMAGE_PAGE = 4;
	private static final int SMALL_WIDGET_DNCD_STOLE_PAGE = 3;
	/**
	 * Threshold in seconds against which the countdown and result phases are split; 885 seconds is
	 * 14:45 on the countdown display.
	 */
	public static final int COUNTDOWN_START_TIME_SECS = 885;

	private static final boolean SIZE_LARGE = false;
	private static final boolean SIZE_SMALL = true;
	/**
	 * All state is static and shared by every widget of every size, so only one state object is
	 * rendered at a time.
	 */
	private static Context context;
	private static AppWidgetManager awm;
	private static WidgetStateObject wso;
	
	/**
	 * Id arrays set by prepare; the render paths read the length of all three, so they must be
	 * non-null once rendering starts.
	 */
	private static int[] appWidgetIds;
	private static int[] appWidgetIdsSmall;
	private static int[] appWidgetIdsTiny;
	/**
	 * Reset to NO_UPDATE at the start of each render and raised by the branch that ran.
	 */
	private static int delaySecs = NO_UPDATE;
	/**
	 * Last built tap PendingIntent and its kind, so repeated taps of the same kind across sizes
	 * and renders reuse one intent instead of building a new one.
	 */
	private static PendingIntent nextIntent;
	private static IntentTypes nextIntentKey; 
	private enum IntentTypes { SEED, HORN, UPDATE, OPEN };
	/**
	 * Rotating page counter for hunt results; configure and the countdown-to-horn switch reset it
	 * to 0.
	 */
	private static int pageNumber;
	private static ArrayList<Integer> smallWidgetPage = new ArrayList<Integer>();
	
	/**
	 * Must run before render, since every render path dereferences context, awm and the id arrays.
	 */
	public static void prepare(	Context c,
								AppWidgetManager a, 
								int[] normalIds,
								int[] smallIds,
								int[] tinyIds) {
		context = c;
		awm = a;
		appWidgetIds = normalIds;
		appWidgetIdsSmall = smallIds;
		appWidgetIdsTiny = tinyIds;
	}
	
	/**
	 * Resets paging and builds the small widget's page list from the outcome. Example: a loot
	 * catch with a location message gives [STAT, CAUGHT, NAME, LOOT, GOLD, POINT], six pages. Each
	 * catch, FTA or FTC outcome adds at least one page, so renderHuntResult's modulo by the list
	 * size has a non-zero divisor for those outcomes.
	 */
	public static void configure(WidgetStateObject object) {
		wso = object;
		pageNumber = 0;
		smallWidgetPage.clear();
		// The stat page goes first, so for any outcome it is the page shown at counter 0, 6, 12
		// and so on in the six-page example.
		if(wso.locationMessage != "") {
			smallWidgetPage.add(SMALL_WIDGET_STAT_PAGE);
		}
		// caught a mouse (with loot adds a loot page)
		if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS ||
				wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT ||
				wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_PRIZE) {
			smallWidgetPage.add(SMALL_WIDGET_CAUGHT_PAGE);
			smallWidgetPage.add(SMALL_WIDGET_NAME_PAGE);
			if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT) {
				smallWidgetPage.add(SMALL_WIDGET_LOOT_PAGE);
			}
			smallWidgetPage.add(SMALL_WIDGET_GOLD_PAGE);
			smallWidgetPage.add(SMALL_WIDGET_POINT_PAGE);
		}
		// did not attract (FTAS: bait also went stale)
		if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA ||
				wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
			smallWidgetPage.add(SMALL_WIDGET_DNA_PAGE);
			if (wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
				smallWidgetPage.add(SMALL_WIDGET_DNAS_PAGE);
			}
				
		}
		// did not catch (FTCD: mouse also stole something)
		if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC ||
				wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
			smallWidgetPage.add(SMALL_WIDGET_DNC_PAGE);
			smallWidgetPage.add(SMALL_WIDGET_NAME_PAGE);
			if (wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
				smallWidgetPage.add(SMALL_WIDGET_DNCD_STOLE_PAGE);
				smallWidgetPage.add(SMALL_WIDGET_DNCD_DAMAGE_PAGE);
			}
		}
	}
	
	/**
	 * True only when the state object, context and manager are all set and at least one size has
	 * ids; otherwise render falls back to the login prompt.
	 */
	private static boolean isReady() {
		boolean hasAppWidgets = appWidgetIds != null && 
								appWidgetIds.length > 0;
		boolean hasSmallAppWidgets = appWidgetIdsSmall != null &&
								appWidgetIdsSmall.length > 0;
		boolean hasTinyAppWidgets = appWidgetIdsTiny != null &&
								appWidgetIdsTiny.length > 0;
		return wso != null && context != null && awm != null && (hasAppWidgets || hasSmallAppWidgets || hasTinyAppWidgets);
	}
		
	/**
	 * Shows the working layout, creating a fresh working state object when none is installed so
	 * render still passes isReady.
	 */
	public static void spinYourWheels() {
		if(wso != null) {
			wso.state = WidgetStateObject.HORN_WORKING;
		} else {
			wso = WidgetStateObject.makeWorkingObject();
		}
		render();
	}
	
	/**
	 * Dropping the state object makes isReady false, so render draws the login prompt on every
	 * size.
	 */
	public static void kickOut() {
		wso = null;
		render();
	}
	
	/**
	 * Resets delaySecs before dispatch so a stale delay from the previous render is never
	 * reported. An active error message takes precedence over all states.
	 */
	public static void render() {
		delaySecs = NO_UPDATE;
		if(isReady()) {
			if(showErrorMessage()) {
				return;
			}
			switch(wso.state) {
			case WidgetStateObject.HORN_WORKING:
				renderWorking(); 
				break;
			case WidgetStateObject.HORN_READY:
				renderHorn(); 
				break;
			case WidgetStateObject.HORN_COUNTDOWN_OR_RESULT:
				// Below the threshold the countdown is drawn; at or above it, the hunt result is
				// drawn first, and renderHuntResult itself hands over to the countdown once its
				// display time runs out.
				if(wso.nextActiveTurnInSecsFromEPOCH < COUNTDOWN_START_TIME_SECS) {
					renderHornCountdown(); 
				} else {
					renderHuntResult();
				}
				break;
			default: 
				// Any state other than the three handled ones is treated as needing activation.
				renderLoginPrompt();
				break;
			}
		} else {
			renderLoginPrompt();
		}
	}
	
	/**
	 * Collapses every non-positive delay to NO_UPDATE, so callers only see a positive number of
	 * seconds or the sentinel.
	 */
	public static int getDelaySecs() {
		if(delaySecs <= 0) {
			return WidgetView.NO_UPDATE;
		} else {
			return delaySecs;
		}
	}
	
	/**
	 * Sends the same RemoteViews to every normal-size id; the array must be non-null.
	 */
	public static void updateAll(RemoteViews v) {
		for(int i=0;i<appWidgetIds.length;++i) {
			awm.updateAppWidget(appWidgetIds[i], v);
		}
	}
	
	public static void updateAllSmall(RemoteViews v) {
		for(int i=0;i<appWidgetIdsSmall.length;++i) {
			awm.updateAppWidget(appWidgetIdsSmall[i], v);
		}
	}	
	
	public static void updateAllTiny(RemoteViews v) {
		for(int i=0;i<appWidgetIdsTiny.length;++i) {
			awm.updateAppWidget(appWidgetIdsTiny[i], v);
		}
	}
	
	/**
	 * Each size is updated only if it has ids, so a layout is never built for an absent size.
	 */
	private static void renderWorking() {
		if(appWidgetIds.length != 0) {
			updateAll(new RemoteViews(context.getPackageName(), R.layout.widget_working));
		}
		if(appWidgetIdsSmall.length != 0) {
			updateAllSmall(new RemoteViews(context.getPackageName(), R.layout.widget_working_small));
		}
		if(appWidgetIdsTiny.length != 0) {
			updateAllTiny(new RemoteViews(context.getPackageName(), R.layout.widget_working_tiny));
		}
	}
	
	/**
	 * All three sizes get the horn tap, which sends ACTION_HORN to WidgetService through one
	 * cached PendingIntent.
	 */
	private static void renderHorn() {
		if(appWidgetIds.length != 0) {
			RemoteViews horn = new RemoteViews(context.getPackageName(), R.layout.widget_horn_ready);
			setTapToHorn(horn);
			updateAll(horn);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews horn = new RemoteViews(context.getPackageName(), R.layout.widget_horn_ready_small);
			setTapToHorn(horn);
			updateAllSmall(horn);
		}
		if(appWidgetIdsTiny.length != 0) {
			RemoteViews horn = new RemoteViews(context.getPackageName(), R.layout.widget_horn_ready_tiny);
			setTapToHorn(horn);
			updateAllTiny(horn);
		}
	}

	/**
	 * Splits the remaining seconds into m:ss; for example 125 seconds gives minutes 2, seconds 5
	 * and the text "2:05". When nothing remains it resets paging and switches to the horn view
	 * without setting a delay.
	 */
	private static void renderHornCountdown() {
		int secsUntilNextHorn = wso.getSecsUntilNextHorn();
		if(secsUntilNextHorn <= 0) {
			pageNumber = 0;
			renderHorn();
			return;
		}
		int minutes = secsUntilNextHorn / 60;
		int seconds = secsUntilNextHorn - minutes * 60;
		String timeStr = String.format("%d:%02d", minutes, seconds);
		if(appWidgetIds.length != 0) {
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_horn_countdown);
			mouse.setTextViewText(R.id.text, timeStr);
			fetchAndRenderImage(mouse);
			setTapToOpen(mouse);
			updateAll(mouse);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_generic);
			mouse.setTextViewText(R.id.text, String.format("%d:%02d", minutes, seconds));
			fetchAndRenderImageSmall(mouse);
			setTapToOpen(mouse);
			updateAllSmall(mouse);
		}
		if(appWidgetIdsTiny.length != 0) {
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_text_generic);
			mouse.setTextViewText(R.id.text, String.format("%d:%02d", minutes, seconds));
			// The tiny countdown clears its thumbnail to transparent instead of fetching an image.
			mouse.setImageViewResource(R.id.thumbnail, android.R.color.transparent);
			setTapToOpen(mouse);
			updateAllTiny(mouse);
		}
		// A 1-second delay lets the countdown text tick once per re-render.
		delaySecs = 1;
	}

	private static void renderHuntResult() {
		// Result display time is what remains beyond the countdown threshold: 900 seconds until
		// the horn gives 900 - 885 = 15 seconds of results, while 885 or less drops straight into
		// the countdown.
		delaySecs = wso.getSecsUntilNextHorn() - COUNTDOWN_START_TIME_SECS;
		if(delaySecs <= 0) {
			renderHornCountdown();
			return;
		}
		String locationMessage = wso.locationMessage;
		// One page number is taken per render and shared by all sizes, so every size advances
		// together.
		int page = getAndIncPage();
		if(appWidgetIds.length != 0) {
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_horn_result);
			if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_PRIZE) {
				fetchAndRenderImage(mouse);
				// Normal widgets alternate on even and odd counters: even shows the catch summary,
				// odd the location text, so counter 3 shows the location.
				switch(page % 2) {
				case 0: 
					// The mouse name and getN() are joined into the format string before
					// formatting, then points and gold fill the two %s slots.
					String messageStr = String.format("Caught a" + wso.getN() + " " + wso.mouseName + "! +%s Points, +%s Gold", wso.points, wso.gold);
					if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT) {
						messageStr += " +Loot";
					}
					mouse.setTextViewText(R.id.text, messageStr);
					break;
				case 1:
					// On odd pages the text is only replaced after this check, so otherwise the
					// layout keeps its default text.
					if((locationMessage != "")) {
						mouse.setTextViewText(R.id.text, locationMessage);
					}
					break;
				}
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA) {
				switch(page % 2) {
				case 0:
					mouse.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb);
					mouse.setTextViewText(R.id.text, String.format("My bait failed to attract a mouse to my trap!"));
					break;
				case 1:
					if((locationMessage != "")) {
						mouse.setTextViewText(R.id.text, locationMessage);
					}
					break;
				}
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC) {
				switch(page % 2) {
				case 0:
					mouse.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb);
					mouse.setTextViewText(R.id.text, String.format("A" + wso.getN() + " " + wso.mouseName + " stole my bait without setting off my trap!"));
					break;
				case 1:
					if((locationMessage != "")) {
						mouse.setTextViewText(R.id.text, locationMessage);
					}
					break;
				}
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
				// FTAS and FTCD have three pages when there is a location message and two without
				// it, so the location page is only reached when there is one.
				switch(page % (locationMessage != "" ? 3 : 2)) {
				case 0:
					mouse.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb);
					mouse.setTextViewText(R.id.text, String.format("My bait failed to attract a mouse to my trap!"));
					break;
				case 1:
					mouse.setTextViewText(R.id.text, String.format("My bait also went stale!"));
					break;
				case 2:
					if((locationMessage != "")) {
						mouse.setTextViewText(R.id.text, locationMessage);
					}
					break;
				}
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
				// Same paging as FTAS: 0 is the steal message, 1 the damage line, 2 the location.
				switch(page % (locationMessage != "" ? 3 : 2)) {
				case 0:
					mouse.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb);
					mouse.setTextViewText(R.id.text, String.format("A" + wso.getN() + " " + wso.mouseName + " stole my bait without setting off my trap!"));
					break;
				case 1:
					mouse.setTextViewText(R.id.text, String.format(wso.mouseName + " also stole " + wso.damageValue + " " + wso.damagaType + "!"));
					break;
				case 2:
					if((locationMessage != "")) {
						mouse.setTextViewText(R.id.text, locationMessage);
					}
					break;
				}
			}
			// Set in every size block, so the result rotates pages every 2 seconds and the
			// 15-second figure above only decides whether results show at all.
			delaySecs = 2;
			setTapToOpen(mouse);
			updateAll(mouse);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_small);
			if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_PRIZE ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT) {
				// The counter indexes the page list from configure modulo its size; with six
				// pages, counter 7 gives index 1, the caught page.
				switch(smallWidgetPage.get(page % smallWidgetPage.size())) {
				case SMALL_WIDGET_STAT_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.journal_icon_small); mouse.setTextViewText(R.id.text, locationMessage); break;
				case SMALL_WIDGET_CAUGHT_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.journal_icon_small);fetchAndRenderImageSmall(mouse); mouse.setTextViewText(R.id.text, "Caught!"); break;
				case SMALL_WIDGET_NAME_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.journal_icon_small);fetchAndRenderImageSmall(mouse); mouse.setTextViewText(R.id.text, wso.mouseName); break;
				// Pluralizes only for more than one item: 1 gives "1 item looted", 3 gives "3
				// items looted".
				case SMALL_WIDGET_LOOT_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.icon_loot_small); mouse.setTextViewText(R.id.text, String.format("%s item%s looted", wso.numLootItems, (wso.numLootItems>1) ? "s" : "")); break;
				case SMALL_WIDGET_GOLD_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.icon_gold_small); mouse.setTextViewText(R.id.text, String.format("%s Gold", wso.gold)); break;
				case SMALL_WIDGET_POINT_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.icon_points_small); mouse.setTextViewText(R.id.text, String.format("%s Points", wso.points)); break;
				}
				
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA || wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
				switch(smallWidgetPage.get(page % smallWidgetPage.size())) {
				// The stat page sets no thumbnail, so the layout's default image shows with the
				// location text.
				case SMALL_WIDGET_STAT_PAGE: if(locationMessage != "") { mouse.setTextViewText(R.id.text, locationMessage); } break;
				case SMALL_WIDGET_DNA_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb_small); mouse.setTextViewText(R.id.text, "Did not attract"); break;
				case SMALL_WIDGET_DNAS_PAGE: mouse.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb_small); mouse.setTextViewText(R.id.text, "Went stale"); break;
				}
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC || wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
				// FTC pages reuse the locationMessage variable as the text to show; the stat page
				// leaves it holding the location itself, and unknown pages blank it.
				switch(smallWidgetPage.get(page % smallWidgetPage.size())) {
				case SMALL_WIDGET_STAT_PAGE: break;
				case SMALL_WIDGET_DNC_PAGE: locationMessage = "Missed!"; break;
				case SMALL_WIDGET_NAME_PAGE: locationMessage = wso.mouseName; break;
				case SMALL_WIDGET_DNCD_STOLE_PAGE: locationMessage = "Stole"; break;
				case SMALL_WIDGET_DNCD_DAMAGE_PAGE: locationMessage = wso.damageValue + " " + wso.damagaType; break;
				default: locationMessage = ""; break;
				}
				// All FTC pages share the could-not-catch thumbnail, set after the switch.
				mouse.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb_small);
				mouse.setTextViewText(R.id.text, locationMessage);
			}
			delaySecs = 2;
			setTapToOpen(mouse);
			updateAllSmall(mouse);
		}
		if(appWidgetIdsTiny.length != 0) {
			// The tiny widget shows only an image, with no paging or text.
			RemoteViews tinyMouse = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_image);
			if(wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_LOOT ||
					wso.huntResultCode == WidgetStateObject.OUTCOME_CATCH_SUCCESS_PRIZE) {
				// Catches always subscribe for a fresh tiny thumbnail; the cached tiny bitmap is
				// never checked.
				fetchAndRenderImageTiny(tinyMouse);
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA || wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
				tinyMouse.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb_tiny);
			} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC || wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
				tinyMouse.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb_tiny);
			}
			delaySecs = 2;
			setTapToOpen(tinyMouse);
			updateAllTiny(tinyMouse);
		}
	}
	
	/**
	 * Post-increment: returns the current page and advances the counter for the next render.
	 */
	private static int getAndIncPage() {
		return pageNumber++;
	}
	
	/**
	 * Asks the main activity to send a seed when tapped; reached when isReady fails or the state
	 * is unknown.
	 */
	private static void renderLoginPrompt() {
		if(appWidgetIds.length != 0) {
			RemoteViews seeder = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);
			seeder.setTextViewText(R.id.text, String.format("(tap here to activate)"));
			setTapToSeed(seeder);
			updateAll(seeder);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews seeder = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_small);
			seeder.setTextViewText(R.id.text, String.format("(tap to activate)"));
			setTapToSeed(seeder);
			updateAllSmall(seeder);
		}
		if(appWidgetIdsTiny.length != 0) {
			RemoteViews seeder = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_text_small);
			seeder.setTextViewText(R.id.text, String.format("(tap to activate)"));
			setTapToSeed(seeder);
			updateAllTiny(seeder);
		}
	}

	/**
	 * Taps on the no-network view go to WidgetService with no action, through the update intent.
	 */
	public static void showNoNetwork() {
		if(appWidgetIds.length != 0) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);
			views.setTextViewText(R.id.text, String.format("(no network. tap to retry)"));
			setTapToUpdate(views);
			updateAll(views);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_small);
			views.setTextViewText(R.id.text, String.format("(no network)"));
			setTapToUpdate(views);
			updateAllSmall(views);
		}
		if(appWidgetIdsTiny.length != 0) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_text_small);
			views.setTextViewText(R.id.text, String.format("(no network)"));
			setTapToUpdate(views);
			updateAllTiny(views);
		}
	}
	
	/**
	 * Code 103 gets the activate prompt and the seed tap on every size; any other code gets a
	 * retry prompt that triggers the update service.
	 */
	public static void showNetworkError(int code) {
		if(appWidgetIds.length != 0) {
			RemoteViews e = new RemoteViews(context.getPackageName(), R.layout.widget_error_message);
			if(code == 103) {
				e.setTextViewText(R.id.text, String.format("(tap here to activate)"));
				setTapToSeed(e);
			} else {
				e.setTextViewText(R.id.text, "(network error. tap to retry)");
				setTapToUpdate(e);
			}
			updateAll(e);
		}
		if(appWidgetIdsSmall.length != 0) {
			RemoteViews e = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_small);
			if(code == 103) {
				e.setTextViewText(R.id.text, String.format("(tap here to activate)"));
				setTapToSeed(e);
			} else {
				e.setTextViewText(R.id.text, "(tap to retry)");
				setTapToUpdate(e);
			}
			updateAllSmall(e);
		}
		if(appWidgetIdsTiny.length != 0) {
			RemoteViews e = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_text_small);
			if(code == 103) {
				e.setTextViewText(R.id.text, String.format("(tap here)"));
				setTapToSeed(e);
			} else {
				e.setTextViewText(R.id.text, String.format("(tap to retry)"));
				setTapToUpdate(e);
			}
			updateAllTiny(e);
		}
	}	
	
	private static boolean showErrorMessage() {
		// No error is shown once its expiry time has passed or when there is no message, and
		// render then continues with the normal state.
		if(wso.errorExpireTimeSecs <= WidgetService.currentTimeSecs()) { return false; }
		if(wso.errorMessage == null) { return false; }

		if(appWidgetIds.length != 0) {
			// Normal widgets always show the error with the outcome thumbnail and stop timed
			// updates.
			RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_horn_result);
			mouse.setTextViewText(R.id.text, wso.errorMessage);
			fetchAndRenderImage(mouse);
			setTapToOpen(mouse);
			updateAll(mouse);
			delaySecs = NO_UPDATE;
		}
		if(appWidgetIdsSmall.length != 0) {
			// Small and tiny widgets show the error only once the horn is due; before that the
			// error is expired and the whole view re-rendered, so those sizes go straight to the
			// countdown or result.
			if(wso.getSecsUntilNextHorn() <= 0) {
				RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_small_text_small);
				mouse.setTextViewText(R.id.text, wso.errorMessage);
				fetchAndRenderImageSmall(mouse);
				setTapToOpen(mouse);
				updateAllSmall(mouse);
				delaySecs = NO_UPDATE;
			} else {
				wso.errorExpireTimeSecs = 0; // kill error message
				delaySecs = 1; // render now-ish
				render();
				return true; // that render drew the tiny widgets too
			}
		}
		
		// Reached after the small branch drew the error, or when there are no small widgets.
		if(appWidgetIdsTiny.length != 0) {
			if(wso.getSecsUntilNextHorn() <= 0) {
				RemoteViews mouse = new RemoteViews(context.getPackageName(), R.layout.widget_tiny_text_small);
				mouse.setTextViewText(R.id.text, wso.errorMessage);
				setTapToOpen(mouse);
				updateAllTiny(mouse);
				delaySecs = NO_UPDATE;
			} else {
				wso.errorExpireTimeSecs = 0; // kill error message
				delaySecs = 1; // render now-ish
				render();
			}
		}
		
		// True tells render that every size has already been drawn, so it must skip the state
		// switch.
		return true;
	}
	
	/**
	 * Tapping opens MainActivity with a refresh command. The action carries the current time so
	 * the intent is distinct from earlier ones, and the single-top and reorder flags bring an
	 * existing activity forward rather than stacking a new one.
	 */
	private static void setTapToOpen(RemoteViews rv) {
		if(nextIntentKey != IntentTypes.OPEN) {
			Intent messageIntent = new Intent(context, MainActivity.class);
			messageIntent.setAction("add_message" + System.currentTimeMillis());
		    messageIntent.putExtra("command", "PLEASE_REFRESH");
		    messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
		                  Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent is updated
			// with these extras rather than duplicated.
			nextIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nextIntentKey = IntentTypes.OPEN;
		}
		rv.setOnClickPendingIntent(R.id.background, nextIntent);	
	}
	
	/**
	 * Same pattern as setTapToOpen, but with the command that asks the activity to send a seed.
	 */
	private static void setTapToSeed(RemoteViews rv) {
		if(nextIntentKey != IntentTypes.SEED) {
			Intent messageIntent = new Intent(context, MainActivity.class);
			messageIntent.setAction("add_message" + System.currentTimeMillis());
		    messageIntent.putExtra("command", "PLEASE_SEND_SEED");
		    messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			nextIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nextIntentKey = IntentTypes.SEED;
		}
		rv.setOnClickPendingIntent(R.id.background, nextIntent);
	}

	/**
	 * Tap starts WidgetService with the horn action; the intent is built only when the cached kind
	 * differs.
	 */
	private static void setTapToHorn(RemoteViews rv) {
		if(nextIntentKey != IntentTypes.HORN) {
			Intent hornIntent = new Intent(context, WidgetService.class);
			hornIntent.setAction(WidgetService.ACTION_HORN);
			nextIntent = PendingIntent.getService(context, 0, hornIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nextIntentKey = IntentTypes.HORN;
		}
		rv.setOnClickPendingIntent(R.id.background, nextIntent);		
	}
	
	/**
	 * Tap starts WidgetService with no action set, which the views above use for retry.
	 */
	private static void setTapToUpdate(RemoteViews rv) {
		if(nextIntentKey != IntentTypes.UPDATE) {
			Intent updateIntent = new Intent(context, WidgetService.class);
			nextIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nextIntentKey = IntentTypes.UPDATE;
		}
		rv.setOnClickPendingIntent(R.id.background, nextIntent);		
	}
	
	/**
	 * Failed outcomes get static drawables and a cached thumbnail is reused; only otherwise is a
	 * callback queued on the state object, so the image appears when the subscribers are notified.
	 */
	private static void fetchAndRenderImage(final RemoteViews views) {
		if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA || wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
			views.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb);
			return;
		} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC || wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
			views.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb);
			return;
		} else if(wso.thumbnailBitmap != null) {
			views.setImageViewBitmap(R.id.thumbnail, wso.thumbnailBitmap);
			return;
		}
		
		// draw the mouse thumbnail onto a padded stage once the image arrives
		RESTClient.Callback callback = new RESTClient.Callback() {
			public void success(Object result) {
				Bitmap b = (Bitmap) result;
				Bitmap stage = Bitmap.createBitmap(482, 115, Bitmap.Config.ARGB_8888);
				Canvas stageCanvas = new Canvas(stage);
				b = Bitmap.createScaledBitmap(b, 100, 100, true);	
				float left = 7;
				float top = 7;
				stageCanvas.drawBitmap(b, left, top, null);
				wso.thumbnailBitmap = stage;
				views.setImageViewBitmap(R.id.thumbnail, wso.thumbnailBitmap);
				updateAll(views);
				return;
			}
			public void error(int statusCode) {
				return;
			}
		};
		wso.thumbnailSubscribers.push(callback);
	}

	/**
	 * Same flow as fetchAndRenderImage, using the small drawables, the small cache, a 241x115
	 * stage and only the small ids.
	 */
	private static void fetchAndRenderImageSmall(final RemoteViews views) {
		if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTA || wso.huntResultCode == WidgetStateObject.OUTCOME_FTAS) {
			views.setImageViewResource(R.id.thumbnail, R.drawable.did_not_attract_thumb_small);
			return;
		} else if(wso.huntResultCode == WidgetStateObject.OUTCOME_FTC || wso.huntResultCode == WidgetStateObject.OUTCOME_FTCD) {
			views.setImageViewResource(R.id.thumbnail, R.drawable.could_not_catch_thumb_small);
			return;
		} else if(wso.thumbnailBitmapSmall != null) {
			views.setImageViewBitmap(R.id.thumbnail, wso.thumbnailBitmapSmall);
			return;
		}
		
		RESTClient.Callback callback = new RESTClient.Callback() {
			public void success(Object result) {
				Bitmap b = (Bitmap) result;
				Bitmap stage = Bitmap.createBitmap(241, 115, Bitmap.Config.ARGB_8888);
				Canvas stageCanvas = new Canvas(stage);
				b = Bitmap.createScaledBitmap(b, 100, 100, true);	
				float left = 7;
				float top  = 7;
				stageCanvas.drawBitmap(b, left, top, null);
				wso.thumbnailBitmapSmall = stage;
				views.setImageViewBitmap(R.id.thumbnail, wso.thumbnailBitmapSmall);
				updateAllSmall(views);
				return;
			}
			public void error(int statusCode) {
				return;
			}
		};
		wso.thumbnailSubscribers.push(callback);
		
	}
	
	/**
	 * The tiny version always queues a callback. It scales to 92x92 and places the image at (1,6)
	 * in a 100x100 stage, leaving margins of 1 and 7 pixels at the sides and 6 and 2 pixels at the
	 * top and bottom.
	 */
	private static void fetchAndRenderImageTiny(final RemoteViews views) {
		RESTClient.Callback callback = new RESTClient.Callback() {
			public void success(Object result) {
				Bitmap b = (Bitmap) result;
				Bitmap stage = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				Canvas stageCanvas = new Canvas(stage);
				b = Bitmap.createScaledBitmap(b, 92, 92, true);	
				float left = 1;
				float top = 6;
				stageCanvas.drawBitmap(b, left, top, null);
				wso.thumbnailBitmapTiny = stage;
				views.setImageViewBitmap(R.id.thumbnail, wso.thumbnailBitmapTiny);
				updateAllTiny(views);
				return;
			}
			public void error(int statusCode) {
				return;
			}
		};
		wso.thumbnailSubscribers.push(callback);		
	}


}
