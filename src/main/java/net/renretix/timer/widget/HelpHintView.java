/*
 * An overlay that points out one spot on screen. It shows a hint point on a target coordinate, a
 * tip label level with it, optional up and down arrows, and a label that bobs without end. A
 * caller builds it, adds it to a RelativeLayout parent and calls showHint with the parent size and
 * the target. showHint stores these in fields and registers a one-shot layout listener, which
 * reads them once the children have real sizes. Any touch hides the overlay and detaches it.
 */
package net.renretix.timer.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renretix.timer.R;

public class HelpHintView extends RelativeLayout{
	private RelativeLayout downArrow;
	private RelativeLayout upArrow;
	private RelativeLayout hintPoint;
	private TextView tipText;
	
	private int parentWidth;
	private int parentHeight;
	private int targetX;
	private int targetY;
	private boolean showUpArrow;
	private boolean showDownArrow;
	private boolean stretchArrow;
	private String tipMessage;
	private Context context;

	public HelpHintView(Context context) {
		super(context);
		
		this.context = context;
		
		initViews(context);
	}
	
	private void initViews(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no root and then added with MATCH_PARENT params, so the help layout fills
		// the whole overlay.
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.timer_wg_help, null);
		addView(view,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		hintPoint = (RelativeLayout)view.findViewById(R.id.timer_wg_help_rl_hintpoint);
		tipText = (TextView)view.findViewById(R.id.timer_wg_help_tv_tip);
		upArrow = (RelativeLayout)view.findViewById(R.id.timer_wg_help_rlc_uparrow);
		downArrow = (RelativeLayout)view.findViewById(R.id.timer_wg_help_rlc_downarrow);
		
		this.setClickable(true);
		// Dismissal is driven by this listener, which runs before the overridden onTouchEvent sees
		// the event.
		this.setOnTouchListener(touchListener);
	}

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Unregistered first so it runs only once; the setLayoutParams calls below trigger new
			// layout passes that would otherwise call it again.
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			
			int offset = 5;
			
			// move hint point to where the target is
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hintPoint.getLayoutParams();
			// The right and bottom margins are the target's distance to the parent's right and
			// bottom edges, less half the point's size. With parentWidth 1080, targetX 540 and a
			// 40 px point, the right margin is 520.
			params.setMargins(offset, 0, parentWidth - targetX - hintPoint.getWidth() / 2, parentHeight - targetY - hintPoint.getHeight() / 2);
			hintPoint.setLayoutParams(params);
			
			RelativeLayout.LayoutParams tipParams = (RelativeLayout.LayoutParams)tipText.getLayoutParams();
			// Centers the label vertically on targetY, then shifts it down 6 px.
			tipParams.setMargins(0, targetY - tipText.getHeight() / 2 + 6, 0, 0);
			tipText.setLayoutParams(tipParams);
			
			// calc the high of up arrow
			int arrowHigh = targetY - hintPoint.getHeight() / 2;
			int maxHigh = context.getResources().getDimensionPixelSize(R.dimen.timer_wg_help_arrowheight);
			// The space above the point is capped by the dimension; targetY 300 with a 40 px point
			// gives 280, and a 200 px cap makes it 200.
			arrowHigh = Math.min(arrowHigh, maxHigh);
			
			// layout up arrow and down arrow
			if (showUpArrow){
				RelativeLayout.LayoutParams upParams = (RelativeLayout.LayoutParams)upArrow.getLayoutParams();
				upParams.setMargins(targetX - upArrow.getWidth() / 2, 0, 0, offset);
				// A stretched arrow takes the full space above the point and ignores the cap.
				if (stretchArrow){
					// stretch up to the top edge
					upParams.height = targetY - hintPoint.getHeight() / 2;
				}
				else{
					upParams.height = arrowHigh;
				}
				upArrow.setLayoutParams(upParams);
				
				upArrow.setVisibility(View.VISIBLE);
			}
			else{
				upArrow.setVisibility(View.INVISIBLE);
			}
			if (showDownArrow){
				RelativeLayout.LayoutParams downParams = (RelativeLayout.LayoutParams)downArrow.getLayoutParams();
				// The down arrow starts offset pixels below the point's bottom edge.
				downParams.setMargins(targetX - downArrow.getWidth() / 2, targetY + hintPoint.getHeight() / 2 + offset, 0, 0);
				// With both arrows shown, the down arrow matches the capped up-arrow height; shown
				// alone, it gets the full maximum.
				if (showUpArrow){
					downParams.height = arrowHigh;
				}
				else{
					downParams.height = maxHigh;
				}
				downArrow.setLayoutParams(downParams);
				
				downArrow.setVisibility(View.VISIBLE);
			}
			else{
				downArrow.setVisibility(View.INVISIBLE);
			}

			// ainmate tips text
			TranslateAnimation tipAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,-12);  
			tipAni.setDuration(2000);
	    	tipAni.restrictDuration(2000);
	    	tipAni.setRepeatMode(Animation.RESTART);
	    	tipAni.setRepeatCount(Animation.INFINITE);
	    	// A half-cycle sine moves the label from 0 up to -12 px and back to 0 in each 2 s run,
	    	// then restarts, so the motion never jumps.
	    	tipAni.setInterpolator(new CycleInterpolator(0.5f));
            tipAni.setFillBefore(true);
            tipAni.setFillAfter(true);
            tipText.startAnimation(tipAni);
		}
	};
    private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hidden before removal, so the hint disappears even if detaching fails. For example,
			// the cast below throws when the parent is not a RelativeLayout, and the catch only
			// logs it.
			setVisibility(View.GONE);
			
			try{
				RelativeLayout parentView = (RelativeLayout)(v.getParent());
				parentView.removeView(v);
				
				Log.d("ICY", "help is removed");
			}
			catch(Exception ex){
				Log.d("ICY", "remove error");
			}
			
			// Returning false, together with the false from onTouchEvent, leaves the event
			// unconsumed, so the dismissing tap can also reach views beneath.
			return false;
		}
    };

	/**
	 * targetX and targetY are in the parent's coordinates. Positioning waits for the layout
	 * listener because child widths and heights are still zero until measured.
	 */
	public void showHint(final int parentWidth, final int parentHeight,
			final int targetX, final int targetY,
			final boolean showUpArrow, final boolean showDownArrow, final boolean stretchArrow, 
			final String tipMessage) {
		
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.targetX = targetX;
		this.targetY = targetY;
		this.showUpArrow = showUpArrow;
		this.showDownArrow = showDownArrow;
		this.stretchArrow = stretchArrow;
		this.tipMessage = tipMessage;
		
		// do layout
		tipText.setText(tipMessage); 
		
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		// do animation
	 	Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_layout_helpitem);
	 	 
	 	LayoutAnimationController controller = new LayoutAnimationController(animation);
	 	// Children animate from last to first, each starting a delay of 1 animation duration after
	 	// the previous one.
	 	controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
	 	controller.setDelay(1);

	 	this.setLayoutAnimation(controller);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so touches still reach the children first.
		return false;
	}
	
}
