/*
 * Holds the layout of a drawn watermark: its bounding edges, an outline path, a repost icon and a
 * user image with their top-left positions, and a text line with its width and position. The
 * copying constructor builds a variant of an existing watermark shifted vertically by a given
 * amount, sharing the template's path and bitmaps. All other state is set and read through plain
 * accessors.
 */
package com.calsalin.repost.objects;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.util.ArrayList;

public class Watermark {
	private float left;
	private float right;
	private float top;
	private float bottom;
	private Path path;
	private Bitmap repostIcon;
	private float repostIconLeft;
	private float repostIconTop;
	private Bitmap userImage;
	private float userImageLeft;
	private float userImageTop;
	private String text;
	private float textWidth;
	private float textLeft;
	private float textTop;
	private ArrayList<PathBuilder> pathBuilder;
	
	/**
	 * Every top coordinate moves by extraHeight, while the left edges and the text width stay put.
	 * The bottom edge moves only when extraHeight is negative. With top 100 and bottom 200,
	 * extraHeight 50 gives top 150 and bottom 200, and extraHeight -50 gives top 50 and bottom
	 * 150. The pathBuilder list is not carried over, so the copy's list stays null.
	 */
	public Watermark(Watermark template, float extraHeight) {
		this.left = template.left;
		this.right = template.right;
		this.top = template.top + extraHeight;
		if(extraHeight < 0) {
			this.bottom = template.bottom + extraHeight;
		} else {
			this.bottom = template.bottom;
		}
		// The Path and both Bitmaps are the template's own objects rather than copies, so changing
		// one through either watermark affects both.
		this.path = template.path;
		this.repostIconLeft = template.repostIconLeft;
		this.repostIconTop = template.repostIconTop + extraHeight;
		this.userImageLeft = template.userImageLeft;
		this.userImageTop = template.userImageTop + extraHeight;
		this.text = template.text;
		this.textWidth = template.textWidth;
		this.textLeft = template.textLeft;
		this.textTop = template.textTop + extraHeight;
		this.repostIcon = template.repostIcon;
		this.userImage = template.userImage;
	}
	
	/**
	 * Leaves every coordinate at 0 and every reference null until it is set.
	 */
	public Watermark () {}
	
	public void buildPath() {
		Path path = new Path();
		
		// A null pathBuilder list is skipped without error.
		if(pathBuilder != null) {
			for(PathBuilder pb : this.pathBuilder) {
			}
		}
	}
	
	public float getLeft() {
		return left;
	}
	
	public void setLeft(float left) {
		this.left = left;
	}
	
	public float getRight() {
		return right;
	}
	
	public void setRight(float right) {
		this.right = right;
	}
	
	public float getTop() {
		return top;
	}
	
	public void setTop(float top) {
		this.top = top;
	}
	
	public float getBottom() {
		return bottom;
	}
	
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	
	public Path getPath() {
		return path;
	}
	
	public void setPath(Path path) {
		this.path = path;
	}
	
	public Bitmap getRepostIcon() {
		return repostIcon;
	}
	
	public void setRepostIcon(Bitmap repostIcon) {
		this.repostIcon = repostIcon;
	}
	
	public float getRepostIconLeft() {
		return repostIconLeft;
	}
	
	public void setRepostIconLeft(float repostIconLeft) {
		this.repostIconLeft = repostIconLeft;
	}
	
	public float getRepostIconTop() {
		return repostIconTop;
	}
	
	public void setRepostIconTop(float repostIconTop) {
		this.repostIconTop = repostIconTop;
	}
	
	public Bitmap getUserImage() {
		return userImage;
	}
	
	public void setUserImage(Bitmap userImage) {
		this.userImage = userImage;
	}
	
	public float getUserImageLeft() {
		return userImageLeft;
	}
	
	public void setUserImageLeft(float userImageLeft) {
		this.userImageLeft = userImageLeft;
	}
	
	public float getUserImageTop() {
		return userImageTop;
	}
	
	public void setUserImageTop(float userImageTop) {
		this.userImageTop = userImageTop;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public float getTextWidth() {
		return textWidth;
	}
	
	public void setTextWidth(float textWidth) {
		this.textWidth = textWidth;
	}
	
	public float getTextLeft() {
		return textLeft;
	}
	
	public void setTextLeft(float textLeft) {
		this.textLeft = textLeft;
	}
	
	public float getTextTop() {
		return textTop;
	}
	
	public void setTextTop(float textTop) {
		this.textTop = textTop;
	}
	
	public ArrayList<PathBuilder> getPathBuilder() {
		return pathBuilder;
	}
	
	public void setPathBuilder(ArrayList<PathBuilder> pathBuilder) {
		this.pathBuilder = pathBuilder;
	}
}
