/*
 * Compound view that inflates R.layout.void_ll into itself and fills the child with id
 * android.R.id.primary with one TextView per input line. The public overloads store any given size
 * and color in fields, convert lists to arrays, and delegate to the private array methods. Those
 * methods clear the container and rebuild it, and the SaldoPunti variant first adds a fixed title
 * line. Size and color persist between calls, so an overload without them reuses the last values
 * given.
 */
package com.renriza.coopshop.model;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import renriza.coop.R;

public class CustomTextView extends LinearLayout {

	/**
	 * Body text size in sp, because setTextSize with a float uses sp units; it stays 16 until an
	 * overload replaces it.
	 */
	private int textSize = 16;
	/**
	 * Passed to Color.parseColor on every line, which throws IllegalArgumentException for text it
	 * cannot parse.
	 */
	private String textColor = "#000000";
	private Context ctx;
	private LinearLayout mainll;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;

		/* inflate the layout */
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attachToRoot set to true, the inflated views become children of this view, where
		// the setup methods later look up the container by id.
		mInflater.inflate(R.layout.void_ll, this, true);
	}

	public void SetupTextViews(List<String> lines) {

		// toArray with an exactly sized array fills and returns that same array.
		String newArray[] = new String[lines.size()];
		SetupTextViews(lines.toArray(newArray));

	}

	public void SetupTextViews(List<String> lines, int textSize) {

		this.textSize = textSize;

		String newArray[] = new String[lines.size()];
		SetupTextViews(lines.toArray(newArray));

	}

	public void SetupTextViews(List<String> lines, int textSize, String textColor) {

		this.textSize = textSize;
		this.textColor = textColor;

		String newArray[] = new String[lines.size()];
		SetupTextViews(lines.toArray(newArray));

	}

	public void SetupTextViews(String[] lines, int textSize) {

		this.textSize = textSize;
		SetupTextViews(lines);

	}

	public void SetupTextViews(String[] lines, int textSize, String textColor) {

		this.textSize = textSize;
		this.textColor = textColor;
		SetupTextViews(lines);

	}

	public void SetupTextViewsSaldoPunti(List<String> lines) {

		String newArray[] = new String[lines.size()];
		SetupTextViewsSaldoPunti(lines.toArray(newArray));

	}

	public void SetupTextViewsSaldoPunti(List<String> lines, int textSize) {

		this.textSize = textSize;

		String newArray[] = new String[lines.size()];
		SetupTextViewsSaldoPunti(lines.toArray(newArray));

	}

	public void SetupTextViewsSaldoPunti(List<String> lines, int textSize,
			String textColor) {

		this.textSize = textSize;
		this.textColor = textColor;

		String newArray[] = new String[lines.size()];
		SetupTextViewsSaldoPunti(lines.toArray(newArray));

	}

	public void SetupTextViewsSaldoPunti(String[] lines, int textSize) {

		this.textSize = textSize;
		SetupTextViewsSaldoPunti(lines);

	}

	public void SetupTextViewsSaldoPunti(String[] lines, int textSize,
			String textColor) {

		this.textSize = textSize;
		this.textColor = textColor;
		SetupTextViewsSaldoPunti(lines);

	}

	private void SetupTextViews(String[] lines) {

		// The container is looked up on each call; clearing it first makes a second call replace
		// the earlier lines rather than append to them.
		mainll = (LinearLayout) findViewById(android.R.id.primary);

		mainll.removeAllViews();

		/* add the lines */
		for (String l : lines) {
			addLine(l);
		}
	}

	private void SetupTextViewsSaldoPunti(String[] lines) {

		mainll = (LinearLayout) findViewById(android.R.id.primary);

		mainll.removeAllViews();

		// The title uses a fixed 18 sp but the current textColor; after a call with size 14 and
		// color "#FF0000", the title is red at 18 sp and the lines are red at 14 sp.
		addTitleLine("SALDO PUNTI :");

		/* add the lines */
		for (String l : lines) {
			addLine(l);
		}
	}

	private void addTitleLine(String line) {

		TextView tv = new TextView(ctx);

		tv.setText(line);
		tv.setTextSize(18);
		tv.setTextColor(Color.parseColor(textColor));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(params);

		mainll.addView(tv);
	}

	private void addLine(String line) {

		// Each line becomes its own TextView that spans the container's width and is as tall as
		// its text.
		TextView tv = new TextView(ctx);

		tv.setText(line);
		tv.setTextSize(textSize);
		tv.setTextColor(Color.parseColor(textColor));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(params);

		mainll.addView(tv);
	}

	/**
	 * Clears the lines but leaves textSize and textColor unchanged, so a later setup call without
	 * them keeps the earlier style.
	 */
	public void RemoveLines() {

		mainll = (LinearLayout) findViewById(android.R.id.primary);

		mainll.removeAllViews();

	}
}
