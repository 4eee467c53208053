/*
 * Wires the bold and italic toggles and the highlight button, looked up by id once the layout is
 * inflated, to one click handler that forwards each toggle's checked state or opens a colour
 * picker dialog. A colour picked in that dialog comes back through onColorSelected and is passed
 * on as the highlight colour. The set methods let the owner push state back into the controls;
 * they only call setChecked or write the dialog's field, so they do not go through onClick. Before
 * inflation they do nothing.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

/**
 * Toolbar of bold, italic and highlight controls. Each change goes to the listener set through
 * setAnnotationListener and is dropped while none is set.
 */
public class AnnotationLayout extends RelativeLayout implements View.OnClickListener, ColorPickerListener {

	private ToggleButton boldButton;
	
	private ToggleButton italicButton;

	private Button highlightButton;	
	
	/**
	 * Created in onFinishInflate with this view as its listener and red as its starting colour;
	 * null until then, so showColorPicker and setColor do nothing before inflation.
	 */
	private ColorPickerDialog colorPicker;
	
	AnnotationListener annotationListener;
	
	public AnnotationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	private void showColorPicker() {
		if(colorPicker != null) {
			colorPicker.show();
		}
	}

	@Override
	public void onColorSelected(int color) {		
		if(annotationListener != null) {
			annotationListener.onHighlightColorChanged(color);
		}
	}
	
	public void notifyBoldChanged(boolean selected) {
		if(annotationListener != null) {
			annotationListener.onBoldChanged(selected);
		}
	}
	
	public void notifyItalicChanged(boolean selected) {
		if(annotationListener != null) {
			annotationListener.onItalicChanged(selected);
		}
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.bold: {
				// A toggle flips its checked state before its click listener runs, so isChecked
				// already gives the new value here.
				notifyBoldChanged(boldButton.isChecked());
				break;
			}				
			case R.id.italic: {
				notifyItalicChanged(italicButton.isChecked());
				break;
			}
			case R.id.highlight: {
				showColorPicker();
				break;
			}
			default:
				break;
		}		
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		boldButton = findViewById(R.id.bold);
		italicButton = findViewById(R.id.italic);
		highlightButton = findViewById(R.id.highlight);
		boldButton.setOnClickListener(this);
		italicButton.setOnClickListener(this);
		highlightButton.setOnClickListener(this);		
		colorPicker = new ColorPickerDialog(getContext(), this, Color.RED);
	}
		
	public void setAnnotationListener(AnnotationListener annotationListener) {
		this.annotationListener = annotationListener;
	}		
	
	public void setBoldSelected(boolean boldSelected) {		
		if(boldButton != null) {
			boldButton.setChecked(boldSelected);
		}
	}
	
	public void setColor(int color) {
		
		if(colorPicker != null) {
			// Only the dialog's field is written, so no listener is told and no onColorSelected
			// call follows.
			colorPicker.currentColor = color;
		}
	}
	
	public void setItalicsSelected(boolean italicSelected) {
		if(italicButton != null) {
			italicButton.setChecked(italicSelected);
		}
	}
	
}
