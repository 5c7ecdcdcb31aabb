/*
 * Holds the timed notes of one grid cell and grades taps against them. NotesSet turns beat
 * positions into frame times in list order, and the single cursor notessuu marks the next note, so
 * notes must be added in time order. Hantei, Draw and cursorReset all move that shared cursor
 * forward and share the charge state. Draw returns negative codes for flash and charge frames and
 * a non-negative offset while a plain note approaches.
 */
package calmerel.jubeat;

import java.util.ArrayList;

//1マス分のクラス
public class Mass{
	/**
	 * 0 means no charge, 1 is set by Draw when a C note starts approaching, and 2 means a C note
	 * was hit and is being held; Hantei and Draw both branch on it.
	 */
	private int nowchargeflag;
	/**
	 * Note time minus tap frame from the last graded tap, so a positive value means the tap was
	 * early.
	 */
	public int zure;
	
	private ArrayList<Integer> frame = new ArrayList<Integer>();
	private ArrayList<Boolean> cnflag = new ArrayList<Boolean>();
	public ArrayList<Integer> number = new ArrayList<Integer>();
	
	private int notessuu = 0;
	
	private int effect = -1;
	
	//コンストラクタ
	public Mass(){
		frame.clear();
	}
	
	//最初のノートの時間を返す
	public int FirstNote(){
		return frame.size() > 0 ? frame.get(0) : -1;
	}
	//各種フラグ、カウンタ初期化
	public void Reset(){
		notessuu = 0;
		nowchargeflag = 0;
	}
	
	//各ノーツの時間等登録
	public void NotesSet(int offset,int f,int radix,int num,double bpm,boolean cflag,double timeoffset){
		// Frame time is (offset + 4f/radix) * 900 / bpm + timeoffset, truncated; e.g. offset 1, f
		// 2, radix 8, bpm 150 gives (1 + 1) * 900 / 150 = 12, plus timeoffset.
		frame.add((int)(((offset + (4.0 * f / radix)) * 900.0 / bpm) + timeoffset));
		number.add(num);
		cnflag.add(cflag);
	}
	
	//指定フレームまでに過ぎたノーツを飛ばしてカーソルを合わせる
	public void cursorReset(int f){
		notessuu=0;
		nowchargeflag = 0;
		// Skips notes whose time + 20 is at or before f, the same point at which Draw drops an
		// unhit note; the break stops notessuu before it indexes past the list.
		while(frame.size() != 0 && f >= frame.get(notessuu) + 20){
			notessuu++;
			//notessuuがframeのサイズに達したら終了
			if(notessuu == frame.size()){break;}
				}
		}
	
	//判定処理
	public int Hantei(int count){
		//notessuuが鳴らすべき最大の数よりも少ないか
		if(notessuu < frame.size()){
			//Grade PERFECT
			if(count >= frame.get(notessuu) - 3
					&& count < frame.get(notessuu) + 3){
				// Windows around note time t are PERFECT [t-3, t+3), COOL [t-6, t+6), GOOD [t-10,
				// t+10) and MISS [t-31, t+17), returning 1 to 4; e.g. t 100 and count 96 gives
				// COOL, zure 4.
				zure = frame.get(notessuu) - count;
				//notesの終わりがCノーツでない
				if(!cnflag.get(notessuu)){
					//charge中でない
					nowchargeflag = 0;
					//フラッシュ
					effect = 0;
					notessuu++;
					}
				//notesの終わりがCノーツである
				else if(cnflag.get(notessuu)){
					// A hit on a C note sets no flash and holds charge state 2, which Draw shows
					// until the next note starts approaching.
					nowchargeflag = 2;
					notessuu++;
					}
				return 1;
			}
			//Grade COOL
			else if(count >= frame.get(notessuu) - 6
					&& count < frame.get(notessuu) + 6){
				//同上
				zure = frame.get(notessuu) - count;
				if(!cnflag.get(notessuu)){
					effect = 20;
					nowchargeflag = 0;
					}
				else if(cnflag.get(notessuu)){
					nowchargeflag = 2;
					}
				notessuu++;
				return 2;
					}
			//Grade GOOD
			else if(count >= frame.get(notessuu) - 10
					&& count < frame.get(notessuu) + 10){
				zure = frame.get(notessuu) - count;
				if(!cnflag.get(notessuu)){
					effect = 40;
					nowchargeflag = 0;
					}
				else if(cnflag.get(notessuu)){
					nowchargeflag = 2;
					}
				notessuu++;
				return 3;
					}
			//Grade MISS
			else if(count >= frame.get(notessuu) - 31
					&& count < frame.get(notessuu) + 17){
				zure = frame.get(notessuu) - count;
				effect = 60;
				if(!cnflag.get(notessuu)){
					nowchargeflag = 0;
					}
				else if(cnflag.get(notessuu)){
					// A MISS on a C note advances the cursor twice, so the note after it is
					// skipped as well.
					notessuu++;
					nowchargeflag = 0;
					}
				notessuu++;
				return 4;
					}
			//ヒットしなかった場合の処理
			else if(nowchargeflag == 2){
				// A tap outside every window while holding ends the charge and skips the pending
				// note, returning 5.
				nowchargeflag = 0;
				notessuu++;
				return 5;
				}
			}
		return -1;
		}
	
	//今出すべきノーツの番号返す
	public int getNum(){
		// Returns 0 once every note has been passed.
		return notessuu < frame.size() ? number.get(notessuu) : 0;
		}
	
	//描画状態を返す
	public int Draw(int count){
		//ヒットしてたまにprintされるエフェクト描画
		if(effect >= 0){
			//ノーツエフェクト
			if(notessuu < frame.size() && count >= frame.get(notessuu) - 29){
				// A flash stops early as soon as the next note enters its approach window.
				effect = -1;
			}else if(effect == 15
					|| effect == 35
					|| effect == 55
					|| effect == 75){
				// Flashes start at 0, 20, 40 or 60 and stop at 15, 35, 55 or 75, so a PERFECT
				// flash returns -11 through -25 over 15 frames.
				effect = -1;
			}else{
			effect++;
			return -(effect+10);
			}
		}
		//通常のノーツスクリプト
		if(notessuu < frame.size()){
			//charge中の長押しノーツ処理
			if(nowchargeflag == 2 && count < frame.get(notessuu) - 29){
				// Between a held C note and the next approach, the cell reports the fixed hold
				// code -109.
				return -109;
			}else if(count >= frame.get(notessuu) - 29
					&& count <= frame.get(notessuu) + 20){
				// The approach window runs from t-29 to t+20, so plain notes return 0 to 49;
				// charge 1 gives -110 to -159 and charge 2 gives -160 to -209.
				if(count == frame.get(notessuu) - 29 && cnflag.get(notessuu)){
					nowchargeflag = 1;
					}
				// Keeps the index because the cursor may advance below before the return value is
				// computed.
				int oldn = notessuu;
				// At t+20 an unhit note expires, and a C note also takes the note after it.
				if(count==frame.get(notessuu)+20){
					if(cnflag.get(notessuu)){notessuu++;}
					notessuu++;
					nowchargeflag = 0;
					}
				//単発ノーツ(+加工前のCノーツ)の描画
				return nowchargeflag == 1
						? -139-(count-frame.get(oldn)) :
							nowchargeflag == 2 
							? -(10+99+80)-(count-frame.get(oldn))
								:(count-frame.get(oldn)) + 29;
				}
		}
		return -1;
		}
	
	//ちょうどノーツの時間かどうか
	public boolean Just(int count){
		// True only on the exact frame of the pending note.
		return (notessuu < frame.size()
				&& count == frame.get(notessuu)) ? true : false;
	}
}
