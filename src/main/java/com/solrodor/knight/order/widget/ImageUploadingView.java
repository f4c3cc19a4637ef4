/*
 * Shows upload progress as a percentage label and a shell image whose height grows up from the
 * bottom in proportion to progress. All three constructors keep the context and inflate
 * image_loadingview into this view, so the child views exist before setProgress is called.
 */
package com.solrodor.knight.order.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodor.knight.R;

public class ImageUploadingView extends RelativeLayout {
    private Context context;
    private TextView progressText;
    private ImageView shellImage;

    public ImageUploadingView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ImageUploadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ImageUploadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = View.inflate(context, R.layout.image_loadingview, this);
        progressText =(TextView) view.findViewById(R.id.tv_progress);
        shellImage = (ImageView)view.findViewById(R.id.iv_shell);
    }

    /**
     * The image height is the measured height times progress over 100 in integer math. For
     * example, 300 px at 45 gives 13500 / 100 = 135 px. Before the first measure the height is 0,
     * so the image gets height 0.
     */
    public void setProgress(int progress){
        Log.e("uploadProgress",progress+"");
        progressText.setText("正在上传"+progress+"%");
        int imgHeight = getMeasuredHeight();
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight * progress/100);
        // Bottom alignment makes the shell fill from the bottom edge upward as progress rises.
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        shellImage.setLayoutParams(layoutParams);
        shellImage.setVisibility(View.VISIBLE);

    }

}
