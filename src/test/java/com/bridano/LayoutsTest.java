package com.bridano;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	@Test
	public void eachLayoutInflatesByItsIdWithTheRootTheCodeCastsTo() throws Exception
	{
		LayoutInflater inflater = LayoutInflater.from(Host.app());
		Field[] layouts = R.layout.class.getFields();
		assertTrue(layouts.length == 14);
		for (Field layout : layouts)
		{
			View root = inflater.inflate(layout.getInt(null), null);
			String name = layout.getName();
			if (name.startsWith("one_line_input"))
				assertTrue(name, root instanceof LinearLayout);
			else if (name.matches("add_muc|details|file_transfer|participant_info|set_vcard|two_line_input"))
				assertTrue(name, root instanceof ScrollView);
			else
				assertTrue(name, root != null && !(root instanceof ScrollView));
		}
	}
}
