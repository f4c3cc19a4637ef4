/*
 * Draws group headers and dividers for a RecyclerView whose positions are grouped by the name the
 * GroupDataProvider returns for each position. getItemOffsets reserves a full header height above
 * the first item of each group and a thin 0.5dp gap above every other item. onDrawOver, which runs
 * after the children are drawn, paints a header into each reserved gap and a divider into each
 * thin gap. onDraw, which runs before the children, paints a header pinned to the top for the
 * group of the topmost visible child and slides it up as the next group arrives. isFirstInGroup
 * drives all three methods, and isGroupActive picks the label color.
 */
package com.solrodor.knight.arrange.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.solrodor.util.DensityUtils;
import com.solrodor.knight.R;

/**
 * 用于实现RecyclerView中item的分组头部
 */
public class GroupHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * transparentPaint fills the header band, whitePaint its upper half, defaultPaint or
     * activePaint the label block, and dividerPaint the 0.5dp lines.
     */
    private Paint transparentPaint, whitePaint, defaultPaint, activePaint, dividerPaint;
    //标题文本画笔
    private TextPaint textPaint;
    //标题文本矩形区域
    private Rect textBounds = new Rect();
    //头部的高度
    private int headerHeight;
    /**
     * X position of the group name, 30dp in from the left edge, so the text sits inside the 60dp
     * label block.
     */
    private float textStartX;
    //标题文字大小
    float textSize;
    //标题文本的绘制参数数据
    private Paint.FontMetrics fontMetrics;
    //提供分组数据
    private GroupDataProvider dataProvider;
    /**
     * Headers and dividers are drawn out to the display width read once here, not to the
     * RecyclerView's own width.
     */
    private int screenWidth;

    /**
     * All sizes are turned from dp into pixels once: the header is 25dp high and the text is 14dp.
     * The font metrics read at the end are reused for vertical centering in every draw call.
     */
    public GroupHeaderDecoration(Context context, GroupDataProvider dataProvider) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        whitePaint.setColor(Color.WHITE);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        defaultPaint.setColor(context.getResources().getColor(R.color.color_39405A));
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        activePaint.setColor(context.getResources().getColor(R.color.color_00C289));
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        dividerPaint.setColor(context.getResources().getColor(R.color.color_e6e6e6));

        this.headerHeight = DensityUtils.dp2px(context, 25.0f);
        this.textStartX = DensityUtils.dp2px(context, 30.0f);
        this.textSize = DensityUtils.dp2px(context, 14.0f);
        this.dataProvider = dataProvider;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(textSize);
        fontMetrics = new Paint.FontMetrics();
        textPaint.getFontMetrics(fontMetrics);
    }

    /**
     * 判断是不是每组的第一项
     */
    private boolean isFirstInGroup(int pos) {
        // Position 0 always starts a group; any other position starts one when its name differs
        // from the previous position's. With names A, A, B, positions 0 and 2 are first in their
        // groups. getGroupName must not return null for pos - 1, since equals is called on it.
        if (pos == 0) {
            return true;
        } else {
            String preGroupName = dataProvider.getGroupName(pos - 1);
            String groupName = dataProvider.getGroupName(pos);
            return !preGroupName.equals(groupName);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // With no children there is no top group to pin.
        if (parent.getChildCount() <= 0) {
            return;
        }

        // The topmost child's adapter position decides the pinned header's name and color.
        int topChildPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        View topChildView = parent.getChildAt(0);
        String groupName = dataProvider.getGroupName(topChildPosition);
        Paint activePaint = this.defaultPaint;
        if (dataProvider != null) {
            boolean isActive = dataProvider.isGroupActive(topChildPosition);
            if (isActive) {
                activePaint = this.activePaint;
            }
        }

        boolean flag = true;
        int paddingTop;
        // Push-up case: the top child's bottom is within one header height of the top and the next
        // position starts a new group. The header is then drawn ending at that child's bottom, so
        // it slides off as the next header rises.
        if (topChildView.getBottom() <= headerHeight) {
            if (isFirstInGroup(topChildPosition + 1)) {
                // This is the band's middle shifted up by headerHeight minus the child's bottom.
                // With headerHeight 50, a 1px line and a bottom of 20, it gives 49/2 - 50 + 20 =
                // -6.
                paddingTop = (headerHeight - DensityUtils.dp2px(parent.getContext(), 0.5f))/2 - headerHeight + topChildView.getBottom();
                c.drawRect(0, 0, screenWidth, topChildView.getBottom(), transparentPaint);
                // The white strip and the divider are drawn only while their bottom edge is still
                // below y = 0. In the -6 example, -6 + 1 = -5, so both are skipped.
                if((paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f)) > 0){
                    c.drawRect(0, 0, screenWidth, paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f), whitePaint);
                }
                c.drawRect(0,0, DensityUtils.dp2px(parent.getContext(), 60.0f), topChildView.getBottom(), activePaint);
                // A circle centered on the block's right edge, with a radius of half the header
                // height, rounds the block's end.
                c.drawCircle(DensityUtils.dp2px(parent.getContext(), 60.0f), topChildView.getBottom() - headerHeight / 2, headerHeight/2, activePaint);
                // The baseline sits (headerHeight + descent - textSize) / 2 above the header's
                // bottom. With headerHeight 50, textSize 28 and descent 7, the statically pinned
                // header puts it at 50 - 14.5 = 35.5.
                c.drawText(groupName, textStartX,
                        topChildView.getBottom() - (headerHeight + fontMetrics.descent - textSize) / 2, textPaint);
                if((paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f)) > 0){
                    c.drawRect(DensityUtils.dp2px(parent.getContext(), 80.0f), paddingTop, screenWidth, paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f), dividerPaint);
                }
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        // Normal case: the header is fixed from 0 to headerHeight, with the divider at its middle.
        if (!flag) {
            paddingTop = (headerHeight - DensityUtils.dp2px(parent.getContext(), 0.5f))/2;
            c.drawRect(0,0, screenWidth, headerHeight, transparentPaint);
            c.drawRect(0, 0, screenWidth, paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f), whitePaint);
            c.drawRect(0,0, DensityUtils.dp2px(parent.getContext(), 60.0f), headerHeight, activePaint);
            c.drawCircle(DensityUtils.dp2px(parent.getContext(), 60.0f), headerHeight / 2, headerHeight/2, activePaint);
            c.drawText(groupName, textStartX,
                    headerHeight - (headerHeight + fontMetrics.descent - textSize) / 2, textPaint);
            if((paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f)) > 0){
                c.drawRect(DensityUtils.dp2px(parent.getContext(), 80.0f), paddingTop, screenWidth, paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f), dividerPaint);
            }
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The group's first item gets a full header height above it; every other item gets a 0.5dp
        // gap, which onDrawOver fills with a divider.
        int pos = parent.getChildAdapterPosition(view);
        if (isFirstInGroup(pos)) {
            outRect.top = headerHeight;
        }else{
            outRect.top = DensityUtils.dp2px(parent.getContext(), 0.5f);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            // The header occupies the offset reserved by getItemOffsets, directly above the child.
            int top = view.getTop() - headerHeight;
            int bottom = top + headerHeight;
            int position = parent.getChildAdapterPosition(view);
            String groupName = dataProvider.getGroupName(position);

            textPaint.getTextBounds(groupName, 0, groupName.length(), textBounds);
            float startX, startY, endX, endY;


            // A first item gets a full header with a divider from 80dp at the band's middle. Other
            // items get a divider from 18dp, spanning 0.5dp on each side of the child's top, so it
            // covers the gap and the child's top edge.
            if (isFirstInGroup(position)) {
                c.drawRect(0, top, screenWidth, bottom, transparentPaint);
                int paddingTop = top + (headerHeight - DensityUtils.dp2px(parent.getContext(), 0.5f))/2;
                c.drawRect(0, top, screenWidth, paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f), whitePaint);
                Paint activePaint = this.defaultPaint;
                if (dataProvider != null) {
                    boolean isActive = dataProvider.isGroupActive(position);
                    if (isActive) {
                        activePaint = this.activePaint;
                    }
                }
                c.drawRect(0, top, DensityUtils.dp2px(parent.getContext(), 60.0f), bottom, activePaint);
                c.drawCircle(DensityUtils.dp2px(parent.getContext(), 60.0f), top + headerHeight / 2, headerHeight/2, activePaint);
                c.drawText(groupName, textStartX,
                        bottom - (headerHeight + fontMetrics.descent - textSize) / 2, textPaint);
                startX = DensityUtils.dp2px(parent.getContext(), 80.0f);
                startY = paddingTop;
                endX = screenWidth;
                endY = paddingTop + DensityUtils.dp2px(parent.getContext(), 0.5f);
            }else{
                startX = DensityUtils.dp2px(parent.getContext(), 18.0f);
                startY = view.getTop() - DensityUtils.dp2px(parent.getContext(), 0.5f);
                endX = screenWidth;
                endY = view.getTop() + DensityUtils.dp2px(parent.getContext(), 0.5f);
            }
            c.drawRect(startX, startY, endX, endY, dividerPaint);
        }
    }

    /**
     * The group name is compared with equals to split groups and is drawn as the header text;
     * isGroupActive picks activePaint over defaultPaint for that group's label block.
     */
    public interface GroupDataProvider {
        //获取分组的名称
        String getGroupName(int position);
        //当前分组是否处于活动状态
        boolean isGroupActive(int position);
    }
}
