/*
 * Shows every study type except the unknown one as a plain text list, labelled from the
 * study_type_names string array. A tap stores the chosen type through KnowledgeManager and closes
 * the screen. The studyTypes list is filled in the same order as the labels, so a list position
 * maps straight back to its type.
 */
package com.valdelio.ebooksystem_jiaoshizige.studytype;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the study types; the one chosen becomes the current one.
 */
public class SelectStudyTypeActivity extends ListActivity {

	/**
	 * Kept in step with the adapter's labels: index i here is row i of the list.
	 */
	private final List<StudyDef.StudyType> studyTypes = new ArrayList<StudyDef.StudyType>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names = getResources().getStringArray(com.valdelio.ebooksystem_jiaoshizige.R.array.study_type_names);
		List<String> labels = new ArrayList<String>();
		for (StudyDef.StudyType type : StudyDef.StudyType.values()) {
			if (type != StudyDef.StudyType.STUDY_TYPE_UNKNOWN) {
				studyTypes.add(type);
				// The label is picked by the enum's ordinal, so the string array needs one entry
				// per enum constant in declaration order. That includes the unknown constant, even
				// though it is never shown.
				labels.add(names[type.ordinal()]);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is a row index, which matches studyTypes because both lists skip the same
		// constant.
		KnowledgeManager.setCurStudyType(this, studyTypes.get(position));
		finish();
	}
}
