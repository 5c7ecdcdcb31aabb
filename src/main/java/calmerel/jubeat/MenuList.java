/*
 * Settings screen that shows the current value of six preferences as their summaries. onCreate
 * loads R.xml.preferences, caches the six Preference objects and fills their summaries from the
 * stored values. While the screen is resumed, a listener rewrites the summary of whichever key
 * changed. For edit3_preference it also clamps the stored percentage to 50–200 by writing the
 * value back.
 */
package calmerel.jubeat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class MenuList extends PreferenceActivity{
	private Preference pref;
	private Preference pref2;
	private Preference pref3;
	private Preference pref4;
	private Preference pref5;
	private Preference pref6;
	
	/**
	 * Reads pref through pref6, which onCreate sets before onResume can register this listener.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		       // The defaults passed to getString appear only when the key has no stored value.
		       if(key.equals("list_preference")){
		    	   //キーがlist_preferenceの場合の処理を追加
		    	   pref.setSummary(sharedPreferences.getString("list_preference","花"));
		    	   }
		       if(key.equals("list2_preference")){pref2.setSummary(sharedPreferences.getString("list2_preference","24"));}
		       if(key.equals("list3_preference")){pref3.setSummary(sharedPreferences.getString("list3_preference","無し"));}
		       if(key.equals("list4_preference")){pref4.setSummary(sharedPreferences.getString("list4_preference","OFF"));}
		       if(key.equals("list5_preference")){pref5.setSummary(sharedPreferences.getString("list5_preference","NORMAL"));}
		       if(key.equals("edit3_preference")){
		    	   int kari;
		    	   try {
		    		   // Integer.valueOf throws NumberFormatException on empty or non-numeric
		    		   // text, which the catch handles.
		    		   kari = Integer.valueOf(sharedPreferences.getString("edit3_preference","100"));
		    	   } catch (NumberFormatException e) {
		    		   // Empty or non-numeric text goes back to 100, as in Main.onStart.
		    		   kari = 100;
		    		   SharedPreferences.Editor editor = sharedPreferences.edit();
		    		   editor.putString("edit3_preference", "100");
		    		   editor.commit();
		    	   }
		    	   // Writing the clamped value back fires this listener again with an in-range
		    	   // value, so no further write follows; e.g. 30 is stored as "50".
		    	   if(kari < 50){
		    		   SharedPreferences.Editor editor = sharedPreferences.edit();
		    		   editor.putString("edit3_preference", "50");
		    		   editor.commit();
		    		   }else if(kari > 200){
			    		   SharedPreferences.Editor editor = sharedPreferences.edit();
			    		   editor.putString("edit3_preference", "200");
			    		   editor.commit();
		    			   }
		    	   // Rereads the stored value after any write, so the summary shows the clamped
		    	   // number, e.g. "50%".
		    	   pref6.setSummary(sharedPreferences.getString("edit3_preference","100")+"%");
		    	   }
		    }
		};
		@Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
			// The XML must define these six keys with these preference types, or the casts and
			// setSummary calls below fail.
			addPreferencesFromResource(R.xml.preferences);
			pref = findPreference("list_preference");
		    pref2 = findPreference("list2_preference");
		    pref3 = findPreference("list3_preference");
		    pref4 = findPreference("list4_preference");
		    pref5 = findPreference("list5_preference");
		    pref6 = findPreference("edit3_preference");
		 // セットされている値を取得して
		 		ListPreference list_preference = (ListPreference) getPreferenceScreen()
		 				.findPreference("list_preference");
		 		
		 		// セットされている値をサマリーにセットする
		 		// getPreferenceScreen()はPreference要素やカテゴリなど含んだ設定画面全体を取得し、
		 		// findPreference("list_preference")はその中にあるlist_preferenceを例にしているキーのPreferenceを取得できる
		 		list_preference.setSummary(list_preference.getValue());
		 		
		 		// Each remaining list preference gets its current value as its summary, in the
		 		// same way as list_preference above.
		 		ListPreference list2_preference = (ListPreference) getPreferenceScreen()
		 				.findPreference("list2_preference");
		 		list2_preference.setSummary(list2_preference.getValue());
		 		
		 		ListPreference list3_preference = (ListPreference) getPreferenceScreen()
		 				.findPreference("list3_preference");
		 		list3_preference.setSummary(list3_preference.getValue());
		 		
		 		ListPreference list4_preference = (ListPreference) getPreferenceScreen()
		 				.findPreference("list4_preference");
		 		list4_preference.setSummary(list4_preference.getValue());
		 		ListPreference list5_preference = (ListPreference) getPreferenceScreen()
		 				.findPreference("list5_preference");
		 		list5_preference.setSummary(list5_preference.getValue());
		 		EditTextPreference edit3_preference = (EditTextPreference) getPreferenceScreen()
		 				.findPreference("edit3_preference");
		 		// Adds "%" in the same way the listener does, so both show the same format.
		 		edit3_preference.setSummary(edit3_preference.getText()+"%");
		           
	    }
		
		   @Override
		    protected void onResume() {
		        // Registration here and removal in onPause keep summary updates active only while
		        // the screen is visible.
		        super.onResume();
		        // SharedPreferenceに変更があった時にコールバックさせるリスナを登録する
		        getPreferenceScreen().getSharedPreferences()
		               .registerOnSharedPreferenceChangeListener(listener);
		    }
		    
		    @Override
		    protected void onPause() {
		        super.onPause();
		        // SharedPreferenceの変更監視をリスナーを解除
		        getPreferenceScreen().getSharedPreferences()
		                .unregisterOnSharedPreferenceChangeListener(listener);
		        
		    }
}
