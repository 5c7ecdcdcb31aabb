/*
 * Hosts the game's view in a full-screen activity, turns the saved settings into fields of that
 * view, and offers menu actions that depend on the current screen. onCreate writes default
 * settings on first run and builds the root layout, and onStart copies the settings into the view
 * on every start. onResume starts a 100 ms tick that adds or removes the play overlay as the
 * view's screen changes, and it rebuilds the view after a pause. menuflag links onPause and
 * onResume so that a trip to the settings screen neither tears down nor rebuilds the view.
 */
package calmerel.jubeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import jp.benishouga.common.AndroidExceptionHandler;

public class Main extends Activity {

	/**
	 * Set as the root FrameLayout's id so the tick and menu code can find that layout with
	 * findViewById.
	 */
	private static final int ID_ROOT = 10;
	private static final int ID_SEEK = 20;

	private static final int MENU_ITEM0 = 0;
	private static final int MENU_ITEM1 = 1;
	private static final int MENU_ITEM2 = 2;
	/**
	 * Labels for the deletion dialog. scoreDelete treats the chosen index as follows: 0 removes
	 * every file titled like the current song, 1 removes the same files except the one named by
	 * the current MD5 hash, 2 removes every file, and 3 removes only the current MD5 file.
	 */
	private static final String[] deletepattern={"同名タイトルのスコア全て","この譜面以外の同名タイトルのスコア","全曲のスコアデータ","この譜面のスコア"};
	/**
	 * Set to 1 each time the deletion dialog opens, to match the item it preselects. Afterwards it
	 * keeps the choice made in that dialog.
	 */
	int select=1;
	boolean okflag=false;
	/**
	 * Stays false until the first onResume, which only sets it, so the view is rebuilt only on the
	 * resumes after the first.
	 */
	boolean initialed=false;

	private SeekBar seekBar;
	private RelativeLayout relativeLayout;
	boolean manualseek;
	/**
	 * True while the settings screen opened from the menu is showing, so onPause skips Destruct
	 * and onResume skips Construct.
	 */
	boolean menuflag;


    /**
     * A single confirmation builder reused for every deletion request; each use overwrites its
     * title, message and buttons before it is shown.
     */
    AlertDialog.Builder kakunin;



	private TickHandler tickHandler;

	// 100msごとにプレイ画面の状態に合わせてレイアウトを切り替える
	public class TickHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// scrollprep records whether the overlay is attached. Checking it prevents addView on
			// a layout that already has a parent, which Android rejects with
			// IllegalStateException.
			if (view.gamen == JubeatView.GAMEN_PLAY && view.scrollprep == false) {
				FrameLayout kari = findViewById(ID_ROOT);
				kari.addView(relativeLayout);
				view.scrollprep=true;
			} else if (view.gamen == JubeatView.GAMEN_RESULT && view.scrollprep == true) {
				// On the result screen the overlay is removed once and the flag is cleared, so the
				// next play adds it again.
				FrameLayout kari = findViewById(ID_ROOT);
				kari.removeView(relativeLayout);
				view.scrollprep=false;
			} else if (view.gamen == JubeatView.GAMEN_PLAY && view.pause == false && view.hideseekbar == false) {
				manualseek = false;
			}
			// onPause nulls this field, so a tick that fires after a pause does not reschedule and
			// the loop stops. After a resume, the current handler continues the chain.
			if (tickHandler != null) {
				tickHandler.sleep(100);
			}
			manualseek = true;
		}

		public void sleep(long delayMills) {
			// Dropping any queued tick first keeps at most one pending tick per handler, so
			// repeated calls do not multiply the 100 ms loop.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	AndroidExceptionHandler.bind(this,"YOUR_APP_ID");
    	super.onCreate(savedInstanceState);
        // タイトルバーを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		view = new JubeatView(this);


		manualseek = true;
		menuflag = false;
		// The overlay that the tick adds over the play screen and removes on the result screen.
		relativeLayout = new RelativeLayout(this);



		// PreferenceManagerの取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults are written only when the store holds no keys at all. The written values match
		// the fallbacks that onStart passes to each getter.
		Map<String, ?> kari = sp.getAll();

		// 初回起動時は既定値を書き込む
		if (kari.size() == 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("list_preference", "花");
			editor.putBoolean("check1_preference", false);
			editor.putString("list2_preference", "24");
			editor.putString("list3_preference", "無し");
			editor.putString("edit1_preference", "0");
			editor.putString("edit2_preference", "0");
			editor.putString("edit3_preference", "100");
			editor.putString("list4_preference", "OFF");
			editor.putString("list5_preference", "NORMAL");
			editor.putString("list6_preference", "無し");
			editor.commit();
		}
		FrameLayout layout = new FrameLayout(this);
		layout.addView(view);
		layout.setId(ID_ROOT);
		// This comes after requestWindowFeature, which must run before any content is set.
		setContentView(layout);

        kakunin=new AlertDialog.Builder(this);
    }

    @Override
    public void onStart() {
    	// Runs on every start, including the return from the settings screen, so edited settings
    	// reach the view. A list value that matches none of the known labels leaves its view field
    	// unchanged, except list6_preference, which falls back to 0.
    	super.onStart();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String kari = sp.getString("list_preference", "花");

		if (kari.equals("花")) {
			view.markerpref = 0;
		} else if (kari.equals("シャッター")) {
			view.markerpref = 1;
		} else if (kari.equals("サイバー")) {
			view.markerpref = 2;
		} else if (kari.equals("リプルズ")) {
			view.markerpref = 3;
		} else if (kari.equals("花火")) {
			view.markerpref = 4;
		} else if (kari.equals("ミラーボール")) {
			view.markerpref = 5;
		}else if(kari.equals("ユビ子")){
			view.markerpref = 6;
		}
		view.showframecount = sp.getBoolean("check1_preference", false);
		kari = sp.getString("list2_preference", "24");
		if (kari.equals("12")) {
			view.fontsize = 12;
		} else if (kari.equals("18")) {
			view.fontsize = 18;
		} else if (kari.equals("24")) {
			view.fontsize = 24;
		} else if (kari.equals("36")) {
			view.fontsize = 36;
		} else if (kari.equals("48")) {
			view.fontsize = 48;
		}
		kari = sp.getString("list3_preference", "無し");
		if (kari.equals("無し")) {
			view.shownumber = 0;
		} else if (kari.equals("小節内の順番")) {
			view.shownumber = 1;
		} else if (kari.equals("小節内のタイミング")) {
			view.shownumber = 2;
		}
		String zure = sp.getString("edit1_preference", "0");
		try {
			// A value that is not a plain integer is replaced by the default and written back, so
			// the next start parses it cleanly.
			view.offset2 = Integer.valueOf(zure);
		} catch (NumberFormatException e) {
			view.offset2 = 0;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("edit1_preference", "0");
			editor.commit();
		}
		zure = sp.getString("edit2_preference", "0");
		try {
			// The value is stored with its sign flipped, so "5" gives a margin of -5.
			view.margin = -Integer.valueOf(zure);
		} catch (NumberFormatException e) {
			view.margin = 0;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("edit2_preference", "0");
			editor.commit();
		}
		zure = sp.getString("edit3_preference", "100");
		try {
			// The value is scaled by 10: the default "100" gives a playbackrate of 1000, the same
			// value used when parsing fails.
			view.playbackrate = Integer.valueOf(zure) * 10;
		} catch (NumberFormatException e) {
			view.playbackrate = 1000;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("edit3_preference", "100");
			editor.commit();
		}
		kari = sp.getString("list4_preference", "OFF");
		if (kari.equals("OFF")) {
			view.notesoption = 0;
		} else if (kari.equals("V-MIRROR")) {
			view.notesoption = 1;
		} else if (kari.equals("H-MIRROR")) {
			view.notesoption = 2;
		} else if (kari.equals("RANDOM")) {
			view.notesoption = 3;
		} else if (kari.equals("S-RANDOM")) {
			view.notesoption = 4;
		} else if (kari.equals("90度右回転")) {
			view.notesoption = 5;
		} else if (kari.equals("90度左回転")) {
			view.notesoption = 6;
		} else if (kari.equals("180度回転")) {
			view.notesoption = 7;
		} else if (kari.equals("C-RANDOM")) {
			view.notesoption = 8;
		} else if (kari.equals("R-RANDOM")) {
			view.notesoption = 9;
		}
		kari = sp.getString("list5_preference", "NORMAL");
		if (kari.equals("NORMAL")) {
			view.gageoption = 0;
		} else if (kari.equals("IIDX-NORMAL")) {
			view.gageoption = 1;
		} else if (kari.equals("IIDX-HARD")) {
			view.gageoption = 2;
		} else if (kari.equals("IIDX-EXHARD")) {
			view.gageoption = 3;
		}
		kari = sp.getString("list6_preference", "無し");
		if (kari.equals("無し")) {
			view.zurehyouji = 0;
		} else if (kari.equals("結果のみ表示")) {
			view.zurehyouji = 1;
		} else if (kari.equals("プレイ中にも表示")) {
			view.zurehyouji = 2;
		} else {
			view.zurehyouji = 0;
		}

		view.hideseekbar = true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens because its items depend on the view's current
		// screen, and other screens get an empty menu. Item ids have different meanings on
		// different screens, so onOptionsItemSelected checks the screen again.
		super.onCreateOptionsMenu(menu);
		menu.clear();
		if (view.gamen == JubeatView.GAMEN_LIST) {
			MenuItem item1 = menu.add(0, MENU_ITEM1, Menu.NONE, "設定");
			item1.setIcon(android.R.drawable.ic_menu_preferences);
		} else if (view.gamen == JubeatView.GAMEN_KAKUNIN) {
			menu.add(0, MENU_ITEM0, Menu.NONE, "スコア消去").setIcon(android.R.drawable.ic_delete);
			MenuItem item1 = menu.add(0, MENU_ITEM1, Menu.NONE, "設定");
			item1.setIcon(android.R.drawable.ic_menu_preferences);
		} else if (view.gamen == JubeatView.GAMEN_PLAY) {
			menu.add(0, MENU_ITEM0, Menu.NONE, "最初から").setIcon(android.R.drawable.ic_media_play);
			menu.add(0, MENU_ITEM1, Menu.NONE, "戻る").setIcon(android.R.drawable.ic_menu_revert);
		}
		return true;
	}


    /** メニューアイテムが選択された時に呼び出される */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 選択されたメニューアイテムのIDで処理を分ける
		switch (item.getItemId()) {
			// 最初から / スコア消去
			case MENU_ITEM0:
				if (view.gamen == JubeatView.GAMEN_PLAY) {
					view.playReStart();
				}else if(view.gamen == JubeatView.GAMEN_KAKUNIN){
					// Reset to 1 to match the item the dialog preselects, because the onClick
					// listener fires only when the user changes the choice.
					select=1;
					new AlertDialog.Builder(this)
	                 .setIcon(R.drawable.icon)
		             .setTitle("消去範囲の選択")
		             .setSingleChoiceItems(deletepattern, 1, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                     select=which;
		                 }
		             })
		             .setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							kakunin.setIcon(R.drawable.icon).setTitle("スコア消去の確認");
							// select holds the last choice clicked in the first dialog, and the
							// message names which scores will be removed.
							switch (select) {
								case 0:
									kakunin.setMessage("曲名が\""+view.nowmusic.name+"\"であるスコアデータを全て消去します。本当によろしいですか？");
									break;
								case 1:
									kakunin.setMessage("曲名が\""+view.nowmusic.name+"\"であるスコアデータのうち今参照しているもの以外を全て消去します。本当によろしいですか？");
									break;
								case 2:
									kakunin.setMessage("全てのスコアデータを消去します。本当によろしいですか？");
									break;
								case 3:
									kakunin.setMessage("この譜面のスコアデータを消去します。本当によろしいですか？");
									break;
								default:
									break;
							}
							kakunin.setPositiveButton("はい", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// select and view.nowmusic are read when はい is pressed, not
									// when the dialog is built.
									scoreDelete(select, view.nowmusic.name, view.nowmusic.MD5hash);
								}
							});

							 kakunin.setNegativeButton("いいえ", null);
							 kakunin.show();
						}
					})
		             .setNegativeButton("キャンセル", null)
		             .show();
				}
				break;

			// 設定 / 戻る
			case MENU_ITEM1:
				if (view.gamen == JubeatView.GAMEN_LIST || view.gamen == JubeatView.GAMEN_KAKUNIN) {
					// Set before launching so that the onPause which follows keeps the view alive.
					menuflag = true;
					Intent intent = new Intent(this, MenuList.class);
					startActivity(intent);
				} else if (view.gamen == JubeatView.GAMEN_PLAY) {
					FrameLayout kari = findViewById(ID_ROOT);
					// The overlay is removed and scrollprep is cleared here, as the result-screen
					// tick does, so the next play adds the overlay again.
					kari.removeView(relativeLayout);
					view.scrollprep = false;
					view.Construct(JubeatView.GAMEN_LIST, view.getContext());
					view.stopSound();

				}
				break;
		}
		return true;
	}


    @Override
    public void onResume() {
        super.onResume();
        tickHandler = new TickHandler();
		// A delay of 0 runs the first tick as soon as the looper reaches it.
		tickHandler.sleep(0);


		// Resuming after a pause that did not go to settings rebuilds the view on the ready
		// screen, which pairs with the Destruct in onPause. The first resume after onCreate does
		// not rebuild.
		if ((menuflag==false) && (initialed == true)) {
			view.Construct(JubeatView.GAMEN_READY,this);
		} else if(initialed==false){
			initialed=true;
		}
		// Back from the settings screen: the next pause and resume rebuild the view again.
		menuflag=false;
	}
    @Override
    public void onPause() {
        super.onPause();
        tickHandler=null;
		if (menuflag==false) {
			// The view is torn down on every pause except the one caused by opening settings.
			view.Destruct();
		}
	}
    @Override
    public void onStop() {
    	super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves up one folder level while the list is below its top, and on the
			// confirmation screen it returns to the list. super is not called in these two cases,
			// so the activity's default back handling is not started.
			if (view.gamen == JubeatView.GAMEN_LIST && view.pathdepth >= 1) {
				view.KaisouUp();
			} else if (view.gamen == JubeatView.GAMEN_KAKUNIN) {
				view.Construct(JubeatView.GAMEN_LIST,this);
			} else {
				return super.onKeyDown(keyCode, event);
			}
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
    private JubeatView view;



	public void scoreDelete(int select, String name, String MD5) {
		int kakunin = 0;
		int modnum = 0;
		File file;
		// deleteFile takes a bare name relative to this same files directory, so each path below
		// is cut after its last '/'.
		String fileName = getBaseContext().getFilesDir() + "/";
		File dir = new File(fileName);
		File files[] = dir.listFiles();
		boolean delflag=false;
		String fileN = null;

		// Choice 3 deletes only the file named by the hash. The loop then removes nothing more,
		// because files are read only for choices 0 and 1 and bulk removal happens only for choice
		// 2.
		if(select==3){
			try {
				deleteFile(MD5);
			} catch (Exception e) {
			}
		}
		for (int i = 0; i < files.length; i++) {
			delflag=false;
			file = files[i];
			if (!file.isDirectory()) {
		        // Each file is handled in its own try block, so a read or delete failure on one
		        // file is swallowed and the loop moves on to the next.
		        try {
					int size;
					byte[] w = new byte[1024];
					if(select==0||select==1){
					FileInputStream in = new FileInputStream(file.toString());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while (true) {
						size = in.read(w);
						if (size <= 0)
							break;
						out.write(w, 0, size);
					}
					out.close();
					in.close();
					// The whole file is decoded with the platform's default charset before its
					// first line is compared.
					String filecontext = out.toString();
					// スコアファイルの1行目は曲名
					kakunin = filecontext.indexOf(System.getProperty("line.separator"));
					// A file with no line separator makes indexOf return -1 and substring throw,
					// so the catch below skips that file.
					String line = filecontext.substring(0, kakunin);
			        if(line.equals(name)){
			        	delflag=true;
			        	if(select==1){
			        		modnum = file.toString().lastIndexOf("/");
			        		fileN=file.toString().substring(modnum+1);
			        		// For choice 1, the file whose name equals the current hash is kept.
			        		if(fileN.equals(MD5)){
			        			delflag=false;
			        		}
			        	}
			        }
						}
					// 条件に合ったファイル、または全曲指定なら全ファイルを消去
					if(delflag||select==2){
						 // Choice 2 removes every non-directory file in the files directory, not
						 // only files whose first line is a song title.
						 modnum = file.toString().lastIndexOf("/");
						 fileN=file.toString().substring(modnum+1);
						 this.deleteFile(fileN);
					}
				} catch (Exception e) {
				}

			}
		}
	}



}
