/*
 * Shows a full-size overlay with an optional message and an image loaded by Glide on top of a
 * given RelativeLayout, and later updates or removes it. The overlay is found again by its
 * "Progress" tag, so updateProgress and removeProgress work on whatever overlay is in the layout.
 * Static state is shared by all callers: popProgress holds the most recently inflated overlay, and
 * isShowing records whether one was shown. showBackground and hideBackground act on popProgress,
 * so they need showProgress to have run first.
 */
package kr.co.zendero.easycarda;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

public class Progress {
    public static boolean isShowing=false;
    public static View popProgress = null;
    

    public static void showProgress(Context context, RelativeLayout rootView, String strMsg){
        if(context == null || rootView == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popProgress = inflater.inflate(R.layout.popup_process, null); //inflate : 레이아웃을 실제 객체화 한다

        // The overlay copies the root's width and height layout values, so a MATCH_PARENT root
        // gives a MATCH_PARENT overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rootView.getLayoutParams().width,rootView.getLayoutParams().height);
        popProgress.setLayoutParams(params);
        popProgress.setTag("Progress");

        try{
            // Compares the topmost child's tag with the new overlay's tag and removes a matching
            // child, so repeated calls replace the overlay instead of stacking copies.
            if(rootView.getChildCount() >=1 && rootView.getChildAt(rootView.getChildCount()-1).getTag() == popProgress.getTag()){
                rootView.removeViewAt(rootView.getChildCount()-1);
            }

            // Adding at index getChildCount() places the overlay last, so it draws above every
            // other child.
            rootView.addView(popProgress, rootView.getChildCount());

            // Swallow touches so the views underneath stay inactive
            popProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            TextView tvText = popProgress.findViewById(R.id.tv_popup_process_text);
            // A null message hides the text view entirely instead of showing empty text.
            if(strMsg == null){
                tvText.setVisibility(View.GONE);
            }else{
                tvText.setText(strMsg);
            }
            showBackground();

            // Set only after the view is added and dimmed; if a NullPointerException is caught
            // earlier, the flag keeps its previous value.
            isShowing =true;

            ImageView imgView = popProgress.findViewById(R.id.iv_popup_progress);
            DrawableImageViewTarget target = new DrawableImageViewTarget(imgView);
            Glide.with(context).load(R.raw.prog).diskCacheStrategy(DiskCacheStrategy.ALL).into(target);
        }catch (NullPointerException e){

        }
    }

    /**
     * 화면 어둡게
     */
    public static void showBackground(){
        // The color is semi-transparent black, which dims the screen behind the overlay;
        // popProgress must not be null here.
        popProgress.findViewById(R.id.rl_popup_process).setBackgroundColor(Color.parseColor("#6a000000"));
    }

    /**
     * 화면 밝게
     */
    public static void hideBackground(){
        popProgress.findViewById(R.id.rl_popup_process).setBackgroundColor(Color.parseColor("#00000000"));
    }

    public static void updateProgress(RelativeLayout rootView, String strMsg){
        if(rootView == null)
            return;

        // Only the topmost child is checked, so an overlay that is no longer last is not updated.
        if(rootView.getChildAt(rootView.getChildCount() -1).getTag() == "Progress"){
            TextView tvText = (TextView) rootView.getChildAt(rootView.getChildCount() -1).findViewById(R.id.tv_popup_process_text);
            if(strMsg == null){
                tvText.setVisibility(View.GONE);
            }else{
                tvText.setText(strMsg);
            }
        }
    }

    public static void removeProgress(RelativeLayout rootView){
        if(rootView != null && rootView.getChildCount() > 0){
            try{
                // Walks from the last child down so that each removal shifts only children already
                // checked, and every tagged overlay is removed.
                for(int i = rootView.getChildCount() -1; i>=0; i--){
                    if(rootView.getChildAt(i).getTag() == "Progress"){
                        rootView.removeViewAt(i);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Cleared even when rootView is null or empty.
        isShowing =false;
    }



}
