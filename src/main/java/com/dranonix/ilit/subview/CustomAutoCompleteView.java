/*
 * Combines a text field, a dropdown list, a clear button, a dropdown button and a no-data label
 * into one searchable picker over DistrictItem entries. setEntries supplies the entries. Each text
 * change filters them case-insensitively into filteredEntries, with prefix matches first and then
 * substring matches, and rebuilds the list adapter over that list. Tapping a row stores it as
 * selectedEntry and writes its name into the field. Editing the text away from that name drops the
 * selection. Losing focus collapses the list.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.core.DistrictItem;
import com.dranonix.myeld.student.viewbts2017.R;

import java.util.ArrayList;

public class CustomAutoCompleteView extends RelativeLayout {  

	private EditText editText;
	private ListView listView;
	private Button btnClear;
	private Button btndd;
	private TextView noDataId;
	private CustomAutoCompleteAdapter adapter;
	private ArrayList<DistrictItem> originalEntries;
	private ArrayList<DistrictItem> filteredEntries;
	private DistrictItem selectedEntry;
	Context mContext;

	protected static final String TAG = CustomAutoCompleteView.class.getSimpleName();

	public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initializeView(context);
	}

	public CustomAutoCompleteView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initializeView(context);
	}

	public CustomAutoCompleteView(Context context) 
	{
		super(context);
		initializeView(context); 
	}

	private void initializeView(Context context){
		mContext=context;
		LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout puts the inflated children inside this view, so the lookups
		// below find them. The list starts hidden until the dropdown button or typing opens it.
		View view = inflater.inflate(R.layout.custom_autocomplete_layout, this,true);
		listView = (ListView) view.findViewById(R.id.listViewID);
		editText = (EditText) view.findViewById(R.id.customEditTextID);
		btnClear = (Button) view.findViewById(R.id.btn_clear);
		btndd = (Button) view.findViewById(R.id.btn_drpdown);
		noDataId= (TextView) view.findViewById(R.id.noDataId);
		initialize();
		listView.setVisibility(RelativeLayout.GONE);

		btndd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				showListView(true);
			}
		});

		btnClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Clearing the text fires the text watcher with an empty string, which refills the
				// list with every entry and shows it. The selection is then dropped explicitly.
				editText.getText().clear();
				selectedEntry = null;
			}
		});

		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also runs when code calls setText, not only when the user types.
				btnClear.setVisibility(RelativeLayout.VISIBLE);
				btndd.setVisibility(RelativeLayout.GONE);
				searchEntries(editText.getText().toString());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) 
			{
				// selectedEntry is set before setText so that the watcher's call to searchEntries
				// finds the text equal to the pick and keeps it.
				selectedEntry = filteredEntries.get(pos);
				editText.setText(filteredEntries.get(pos).getDistName());
				editText.setSelection(editText.getText().length());
				// setText above ran the watcher, which showed the list and the clear button. These
				// lines undo that, so their order after setText matters.
				listView.setVisibility(RelativeLayout.GONE);
				noDataId.setVisibility(RelativeLayout.GONE);
				btndd.setVisibility(RelativeLayout.VISIBLE);
				btnClear.setVisibility(RelativeLayout.GONE);
			}
		});
		editText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean status)
			{
				if(status)
				{
					editText.setHint("Search");
					if(editText.getText().length()> 0)
					{	
						btnClear.setVisibility(RelativeLayout.VISIBLE);
						btndd.setVisibility(RelativeLayout.GONE);
					}
				}
				else
				{
					// Losing focus returns the field to its closed state whatever was typed.
					// selectedEntry is not changed here.
					editText.setHint("Select Organization");
					btnClear.setVisibility(RelativeLayout.GONE);
					btndd.setVisibility(RelativeLayout.VISIBLE);
					listView.setVisibility(RelativeLayout.GONE);
					noDataId.setVisibility(RelativeLayout.GONE);
				}
			}
		});
	}

	private void initialize()
	{
		originalEntries = new ArrayList<DistrictItem>();
		filteredEntries = new ArrayList<DistrictItem>();
		selectedEntry   = null;
	}

	/**
	 * originalEntries keeps the caller's list itself, so later changes the caller makes to it show
	 * up in future searches.
	 */
	public void setEntries(ArrayList<DistrictItem> _dataList) 
	{	
		originalEntries = _dataList;
		filteredEntries.addAll(originalEntries);

		adapter = new CustomAutoCompleteAdapter(getContext(), filteredEntries);
		listView.setAdapter(adapter);
	}

	private void refreshListView()
	{
		// A new adapter is built each time over the same filteredEntries list, then the list is
		// made visible.
		adapter = new CustomAutoCompleteAdapter(getContext(), filteredEntries);
		listView.setAdapter(adapter);

		if(listView.isShown()==false)
		{
			listView.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	protected void searchEntries(String searchString)
	{
		// Text that is no longer the picked entry's name drops the pick.
		if(selectedEntry!=null && !selectedEntry.getDistName().equals(searchString))
		{
			selectedEntry = null;
		}
		filteredEntries.clear();
		if(noDataId.isShown()){noDataId.setVisibility(RelativeLayout.GONE);}
		// The emptiness check reads the field rather than searchString, and empty text restores
		// the full list. For example, with entries "Springfield" and "West Springfield", the text
		// "spr" gives initials [Springfield] and contains [West Springfield], shown in that order.
		if(editText.getText().length()>0)
		{
			ArrayList<DistrictItem> initialsEntries = new ArrayList<DistrictItem>();
			ArrayList<DistrictItem> containsEntries = new ArrayList<DistrictItem>();

			for (DistrictItem entry : originalEntries) 
			{
				// An entry shorter than the search text cannot contain it, so it is skipped.
				if(searchString.length() <= entry.getDistName().length())
				{
					if(entry.getDistName().toLowerCase().startsWith(searchString.toLowerCase()))
					{
						initialsEntries.add(entry);
					}

					// Excluding prefix matches keeps an entry from being listed twice.
					if(entry.getDistName().toLowerCase().contains(searchString.toLowerCase()) 
							&& !entry.getDistName().toLowerCase().startsWith(searchString.toLowerCase()))
					{
						containsEntries.add(entry);
					}
				}				
			}

			filteredEntries.addAll(initialsEntries);
			filteredEntries.addAll(containsEntries);

			if(initialsEntries.size()==0 && containsEntries.size()==0)
			{
				// With no matches the list is still shown, but empty, and the no-data label
				// appears.
				selectedEntry = null;
				noDataId.setVisibility(RelativeLayout.VISIBLE);
			}	
		}
		else
		{
			noDataId.setVisibility(RelativeLayout.GONE);

			filteredEntries.addAll(originalEntries);
		}

		refreshListView();
	}

	private void resetListView()
	{
		filteredEntries.clear();
		filteredEntries.addAll(originalEntries);
		refreshListView();
	}

	private void showListView(boolean status)
	{
		if(noDataId.isShown())
		{
			noDataId.setVisibility(RelativeLayout.GONE);
		}

		// The dropdown button always shows the full, unfiltered list, whatever text is in the
		// field.
		resetListView();
		listView.setVisibility(RelativeLayout.VISIBLE);
	}


	public void setSelectedEntry(DistrictItem selectedDistrictItem)
	{
		selectedEntry 	= selectedDistrictItem;

		if(selectedEntry!=null)
		{
			// setText runs the watcher, which opens the list. The lines below close it again. A
			// null argument clears the selection but leaves the field's text as it was.
			editText.setText(selectedEntry.getDistName());
			btndd.setVisibility(RelativeLayout.VISIBLE);
			btnClear.setVisibility(RelativeLayout.GONE);
			listView.setVisibility(RelativeLayout.GONE);
		}
	}

	public DistrictItem getSelectEntry()
	{
		return selectedEntry;
	}
	
	/**
	 * Enables or disables input and always collapses the list back to its closed state, either
	 * way.
	 */
	public void setStatus(Boolean enable){
		editText.setEnabled(enable);
		btndd.setEnabled(enable);
		
		btndd.setVisibility(RelativeLayout.VISIBLE);
		btnClear.setVisibility(RelativeLayout.GONE);
		noDataId.setVisibility(RelativeLayout.GONE);
		if(listView.isShown()){
			listView.setVisibility(RelativeLayout.GONE);
		}
	}
}
