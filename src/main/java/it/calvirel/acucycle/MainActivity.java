/*
 * Shows a wheel image and turns it in 30 degree steps, animated around its centre. onCreate
 * decodes the wheel bitmap at the largest size memory allows and records which meridian folder
 * matches that size. onResume sets the start rotation from an intent extra, from the clock, or
 * from saved state. Horizontal swipes in the upper half of the screen call rotate, which keeps
 * fromDegrees between 0 and 360. A double tap opens MeridianActivity with the image named after
 * the current degree, and the rotation travels to ChannelsActivity and back through
 * EXTRA_SAVED_DEGREE.
 */
package it.calvirel.acucycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.calvirel.acucycle.animation.ActivitySwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Main activity.
 */
public class MainActivity extends Activity {
	/** Name of extra reserved to the saved rotation */
	public static final String EXTRA_SAVED_DEGREE = "saved_degree";
	
	/**
	 * Sees every touch first; onTouchEvent runs its own swipe handling only when this detector
	 * does not consume the event.
	 */
	private GestureDetector gestureDetector;
	private ImageView imgCycle;
	
	/** Current rotation in degrees */
	private short fromDegrees;

	/**
	 * Half the screen height in pixels; swipes count only while the finger is above it.
	 */
	private int touchLimit;
	
	private final String	IMAGE_H_FILENAME = "cycleH.png";
	private final String	IMAGE_M_FILENAME = "cycleM.png";
	private final String	IMAGE_L_FILENAME = "cycleL.png";

	private final String	IMAGES_L_DIR = "meridians_low" + File.separator;
	private final String	IMAGES_H_DIR = "meridians_hi" + File.separator;
	/**
	 * Set by createCycleBitmap to the meridian folder that matches the decoded wheel size, and
	 * read on double tap.
	 */
	private String			meridiansAssetDir = "";
	
	/** Init status value */
	private final short INIT_STATUS = -99;
	
	/** Sub-activity witness code */
	private final int DETAIL_CODE = 28051983;
	
	/** Wheter the main activity is post-backed after opening the sub-activity */
	private boolean detailPostBack = false;

	/**
	 * Swiping right adds STEP_BACKWARD and swiping left adds STEP_FORWARD. onResume also divides
	 * by STEP_BACKWARD to count steps, so 180 degrees gives 6 steps of TIME each.
	 */
	private final short STEP_BACKWARD = 30;
	private final short STEP_FORWARD = -30;
	
	/** Animation duration */
	private final long TIME = 300;
	
	private RotateAnimation rotateAnimation;
	
	/** First screen touch */
	private PointF startPoint;
	

	public short getFromDegrees() {
		return fromDegrees;
	}

	/**
	 * Truncates the float target to a short; the targets reaching here are whole degrees, because
	 * they are a short plus an int step.
	 */
	private void setFromDegrees(Float toDegrees) {
		this.fromDegrees = toDegrees.shortValue();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		if (savedInstanceState != null) {
			// Without a saved value the sentinel INIT_STATUS is kept, which makes onResume pick
			// the start rotation from the clock.
			fromDegrees = savedInstanceState.getShort(EXTRA_SAVED_DEGREE, INIT_STATUS);
		} else {
			fromDegrees = INIT_STATUS;
		}
		
		gestureDetector = new GestureDetector(this, new CycleOnTouchListener());
		
		final DisplayMetrics METRICS = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(METRICS);
		
		touchLimit = METRICS.heightPixels / 2; 

		final LinearLayout MASTER_LAYOUT = (LinearLayout) findViewById(R.id.masterLayout);
		imgCycle = new ImageView(this);
	
		// The wheel view is four screen widths wide and high. On an out-of-memory error it is
		// retried at three and then two widths, with a garbage collection before each retry. For
		// example, a 480 pixel wide screen gives 1920, then 1440, then 960.
		int viewDim = METRICS.widthPixels * 4;
		
		try {
			imgCycle.setImageBitmap(createCycleBitmap(viewDim));
		} catch (final OutOfMemoryError oom) {
			MainApplication.cleanMemory();
			
			try {
				viewDim = METRICS.widthPixels * 3;
				imgCycle.setImageBitmap(createCycleBitmap(viewDim));
			} catch (final OutOfMemoryError oom2) {
				MainApplication.cleanMemory();
				
				try {
					viewDim = METRICS.widthPixels * 2;
					imgCycle.setImageBitmap(createCycleBitmap(viewDim));
				} catch (final OutOfMemoryError oom3) {
					// When even two widths fail, a dialog tells the user, and its OK button closes
					// the activity.
					final AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(this);
					DIALOG_BUILDER.setTitle(R.string.memout_title);
					DIALOG_BUILDER.setMessage(R.string.memout_text);
			        DIALOG_BUILDER.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                finish();
			            }
			        });
			        DIALOG_BUILDER.create().show();
				} catch (Exception e) {
					Log.wtf("[ Acu Cycle - MainActivity]", "Caricamento bitmap fallito", e);
					finish();
				}
			} catch (Exception e) {
				Log.wtf("[ Acu Cycle - MainActivity]", "Caricamento bitmap fallito", e);
				finish();
			}
		} catch (Exception e) {
			Log.wtf("[ Acu Cycle - MainActivity]", "Caricamento bitmap fallito", e);
			finish();
		} finally {
			// The view is added at the last size tried, whether decoding worked or not.
			final RelativeLayout.LayoutParams IMAGE_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(viewDim, viewDim);
			MASTER_LAYOUT.addView(imgCycle, IMAGE_LAYOUT_PARAMS);
			imgCycle.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
	/**
	 * Create and prepare the background bitmap.
	 * 
	 * @param viewWidth size of the view the bitmap is shown in
	 * @return the decoded bitmap
	 * @throws IOException
	 */
	private Bitmap createCycleBitmap(int viewWidth) throws IOException {
		InputStream cycleInputStream = null;
		int availableBmpDim = 0;
		
		// Below 1024 the L image is used, below 1536 the M image, and otherwise the H image. Only
		// the H case switches to the high meridian folder.
		if (viewWidth < 1024) {
			meridiansAssetDir = IMAGES_L_DIR;
			cycleInputStream = getAssets().open(IMAGE_L_FILENAME);
			availableBmpDim = 1024;
		} else if (viewWidth < 1536) {
			meridiansAssetDir = IMAGES_L_DIR;
			cycleInputStream = getAssets().open(IMAGE_M_FILENAME);
			availableBmpDim = 1536;
		} else {
			meridiansAssetDir = IMAGES_H_DIR;
			cycleInputStream = getAssets().open(IMAGE_H_FILENAME);
			availableBmpDim = 2048;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		// RGB_565 stores two bytes per pixel, half of ARGB_8888. inScaled false stops density
		// scaling, so the decoded size follows only the sample size.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		if (viewWidth < availableBmpDim) {
			// The 1.5 factors cancel, so this is the ratio of image size to view size, rounded. A
			// 500 pixel view with the 1024 image gives 2.05, rounded to 2, so every second pixel
			// is kept. A 960 pixel view gives 1.07, rounded to 1, so nothing is skipped.
			opts.inSampleSize = Math.round((availableBmpDim * 1.5f) / (viewWidth * 1.5f));
		}
		try {
			return BitmapFactory.decodeStream(cycleInputStream, null, opts);
		} finally {
			// The stream is closed even when decoding throws.
			cycleInputStream.close();
		}
	}
	
	/**
	 * Four cases are handled in order: a rotation passed in the intent, a return from
	 * MeridianActivity, a first start with no rotation yet, and otherwise a restore of the saved
	 * rotation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * Activity started with a saved rotation.
		 */
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SAVED_DEGREE)) {
			fromDegrees = getIntent().getShortExtra(EXTRA_SAVED_DEGREE, INIT_STATUS);
			// Read once, so a later resume keeps the turns made since.
			getIntent().removeExtra(EXTRA_SAVED_DEGREE);
			// A zero step over one millisecond redraws the wheel at fromDegrees with no visible
			// turn, because the animation keeps its end pose.
			rotate(0, 1);
		} else if (detailPostBack) {
			// Only a return from MeridianActivity with RESULT_OK lands here; the flag is cleared
			// so the slide-in runs once.
			ActivitySwitcher.animationIn(findViewById(R.id.masterLayout), getWindowManager());
			detailPostBack = false;
		} else if (fromDegrees == INIT_STATUS) {
			// On a first start the wheel is turned by the hour of the day, measured in standard
			// time.
			fromDegrees = 0;
			final Calendar CAL = new GregorianCalendar();

			// controllo se e' in vigore l'ora legale
			if (CAL.getTimeZone().inDaylightTime(CAL.getTime())) {
				// sottraggo l'ora legale per ottenere l'orario solare corretto
				CAL.setTimeInMillis(System.currentTimeMillis()
						- CAL.getTimeZone().getDSTSavings());
			}

			// Each pair of hours adds 30 degrees backwards, with one 300 ms step per 30 degrees.
			// Hour 15 gives rotate(-60, 600), which computeToDegrees turns into an animation from
			// 360 to 300. Hours 11 and 12 fall to default and leave the wheel at 0.
			switch (CAL.get(Calendar.HOUR_OF_DAY)) {
			case 23:
			case 0:
				rotate(-180, TIME * (180 / STEP_BACKWARD));
				break;
			case 1:
			case 2:
				rotate(-210, TIME * (210 / STEP_BACKWARD));
				break;
			case 3:
			case 4:
				rotate(-240, TIME * (240 / STEP_BACKWARD));
				break;
			case 5:
			case 6:
				rotate(-270, TIME * (270 / STEP_BACKWARD));
				break;
			case 7:
			case 8:
				rotate(-300, TIME * (300 / STEP_BACKWARD));
				break;
			case 9:
			case 10:
				rotate(-330, TIME * (330 / STEP_BACKWARD));
				break;
			case 13:
			case 14:
				rotate(-30, TIME);
				break;
			case 15:
			case 16:
				rotate(-60, TIME * (60 / STEP_BACKWARD));
				break;
			case 17:
			case 18:
				rotate(-90, TIME * (90 / STEP_BACKWARD));
				break;
			case 19:
			case 20:
				rotate(-120, TIME * (120 / STEP_BACKWARD));
				break;
			case 21:
			case 22:
				rotate(-150, TIME * (150 / STEP_BACKWARD));
				break;
			default:
				// niente
			}
		} else {
			// Clears any animation left on the layout before the saved rotation is shown.
			findViewById(R.id.masterLayout).clearAnimation();
			// A recreated wheel shows the saved rotation at once.
			rotate(0, 1);
		}
		
		// Keeps the link view drawn above its siblings after the rotation above has started.
		findViewById(R.id.txtLink).bringToFront();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putShort(EXTRA_SAVED_DEGREE, fromDegrees);
	}

	/*
	 * Necessario per utilizzare il gesture detector di Android.
	 */
	@Override 
	public boolean onTouchEvent(final MotionEvent event) {
		boolean consumatoSimpleGesture = false;
		boolean consumatoCustomGesture = false;
		
		// The detector gets the event first, so a double tap is handled there and never also read
		// as a swipe.
		if (gestureDetector.onTouchEvent(event)) {
			consumatoSimpleGesture = true;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each press records where the swipe starts.
				startPoint = new PointF(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (startPoint != null) {
					final PointF ENDPOINT = new PointF(event.getX(), event.getY());
					final float DX = startPoint.x - ENDPOINT.x;
					final float DY = startPoint.y - ENDPOINT.y;
					
					// A swipe counts only while the finger stays above touchLimit and drifts less
					// than 72 pixels up or down. More than 16 pixels sideways makes one step.
					// Example: a press at (300, 200) and a move to (280, 210) give DX 20 and DY
					// -10, so the wheel turns by STEP_FORWARD.
					if (ENDPOINT.y < touchLimit && Math.abs(DY) < 72) {
						if (DX > 16) {
							rotate(STEP_FORWARD);
							consumatoCustomGesture = true;
						} else if (DX < -16) {
							rotate(STEP_BACKWARD);
							consumatoCustomGesture = true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				startPoint = null;
				// Lifting the finger ends the swipe and is reported as consumed.
				consumatoCustomGesture = true;
				break;
			}
		}
		
		// Clearing startPoint after a step means further moves do nothing until the next press, so
		// each swipe turns the wheel once.
		if (consumatoSimpleGesture || consumatoCustomGesture) {
			startPoint = null;
		}
		
		return (consumatoSimpleGesture || consumatoCustomGesture);
	}

	/**
	 * Single step (same speed - duration of 0.3 seconds)
	 */
	public void rotate(final int step) {
		rotate(step, TIME);
	}
	
	/**
	 * Animates around the view's centre from fromDegrees to the wrapped target and keeps the end
	 * pose after the animation. It then stores the target as the new fromDegrees. The method is
	 * synchronized, so two calls cannot interleave their updates of fromDegrees.
	 */
	public synchronized void rotate(final int step, final long time) {
		final float TO_DEGREES = computeToDegrees(step);

		rotateAnimation = new RotateAnimation(fromDegrees, TO_DEGREES, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		rotateAnimation.setDuration(time);
		rotateAnimation.setFillAfter(true);
		imgCycle.startAnimation(rotateAnimation);
		setFromDegrees(TO_DEGREES);
	}
	
	/**
	 * Keeps the target within 0 to 360 and moves the start angle by a full turn with it, so the
	 * animation still covers only the step. From 0 with -30, the target becomes 330 and the start
	 * becomes 360. From 330 with 30, the target is 360 and is kept. From 360 with 30, the start
	 * becomes 0 and the target 30. Both 0 and 360 can be stored.
	 */
	private float computeToDegrees(int step) {		
		float toDegrees = fromDegrees + step;

		if (toDegrees > 360) {
			fromDegrees = 0;
			toDegrees = toDegrees - 360;
		}
		if (toDegrees < 0) {
			fromDegrees = 360;
			toDegrees = toDegrees + 360;
		}
		
		return toDegrees;
	}

	public void showInfo(final View v) {
		startActivity(new Intent(this, InfoActivity.class));
	}

	/**
	 * Apre il browser di default con il link per visitare il sito sorgente
	 * 
	 * @param v
	 */
	public void visitLink(final View v) {
		try {
			final Intent INTENT = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.acupoints.example/all-acupuncture-points-names-2015-1.htm"));
			// NEW_TASK lets the browser open in its own task. If no activity can open the link,
			// the toast is shown instead.
			INTENT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(INTENT);
		} catch (final Exception e) {
			Toast.makeText(this, R.string.error_toast, Toast.LENGTH_SHORT).show();
		}
	}

	public void showExtraChannels(final View v) {
		final Intent SHOW_CHANNELS_INTENT = new Intent(this, ChannelsActivity.class);
		// The current rotation goes along and this activity finishes; ChannelsActivity sends the
		// rotation back when the user presses back.
		SHOW_CHANNELS_INTENT.putExtra(EXTRA_SAVED_DEGREE, fromDegrees);
		startActivity(SHOW_CHANNELS_INTENT);
		finish();
	}

	/**
	 * Listener per la detection dei tocchi sullo schermo (con particolare
	 * riguardo per i double tap).
	 */
	private class CycleOnTouchListener extends GestureDetector.SimpleOnGestureListener {
		/*
		 * Listener per catturare i double tap sulla ruota. Ogni double tap
		 * scatena l'evento di visualizzazione del meridiano in corrispondenza
		 * dei gradi attuali.
		 */
		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			final Intent SHOW_DETAIL_INTENT = new Intent(MainActivity.this, MeridianActivity.class);
			// The image path is the meridian folder plus the current degree; for example,
			// fromDegrees 330 with the low folder gives meridians_low/330.png.
			SHOW_DETAIL_INTENT.putExtra(MeridianActivity.EXTRA_ASSET, meridiansAssetDir + getFromDegrees() + ".png");
			SHOW_DETAIL_INTENT.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			// The detail activity starts only once the slide-out animation ends, and NO_ANIMATION
			// suppresses the system transition on top of it.
			ActivitySwitcher.animationOut(findViewById(R.id.masterLayout), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
				
				@Override
				public void onAnimationFinished() {
					startActivityForResult(SHOW_DETAIL_INTENT, DETAIL_CODE);
				}
			});
			
			// Returning true marks the event consumed, so onTouchEvent skips swipe handling for
			// it.
			return true;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// MeridianActivity sets RESULT_OK only when it is closed with back, so any other return
		// skips the slide-in in onResume.
		detailPostBack = (requestCode == DETAIL_CODE && resultCode == RESULT_OK);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
