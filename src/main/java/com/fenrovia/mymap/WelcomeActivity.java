/*
 * Entry screen that locks portrait orientation, creates a MapManager and a ViewHelper, and then
 * either opens MainActivity at once or first shows a non-cancelable terms dialog. The choice rests
 * on a read_claim boolean kept in this activity's private preferences, so the dialog shows until
 * that flag is true. AgreeListener, which also receives the preferences, and DisagreeListener
 * handle the two buttons. startMainActivity launches MainActivity and finishes this screen.
 */
package com.fenrovia.mymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;
import com.fenrovia.engine.MapManager;

public class WelcomeActivity extends Activity{
	/*套件入口*/
	MapManager engine;
	private ViewHelper viewHelper;
	static int splashDelay = 4000;
	
	/**
	 * Calling finish() after startActivity removes this screen from the back stack, so pressing
	 * Back in MainActivity does not return here.
	 */
	final void startMainActivity(){
		Intent intent = new Intent(WelcomeActivity.this,
				MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back only delegates, so it finishes this screen as usual. While the non-cancelable terms
		// dialog is showing, the dialog consumes Back instead.
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The engine is held only until onDestroy, which clears the reference.
		engine = new MapManager(this);
		
		viewHelper = new ViewHelper(this, this);

		
		// getPreferences is scoped to this activity, so read_claim lives in this activity's own
		// preferences file rather than the app's default preferences.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		 //第一次進行時檢查是否讀過版權宣告
		 Boolean readClaim = settings.getBoolean("read_claim", false);
		 // A missing key reads as false, so a fresh install or cleared app data always shows the
		 // terms.
		 if(!readClaim)
		 {
			 //顯示版權聲明，使用者點選按鈕確認
			 AlertDialog dialog = new AlertDialog.Builder(this)
		     .setCancelable(false)
		     .setTitle(R.string.terms_service_disclaimer)
		     .setMessage("「MyMap」服務條款\n" +
						"上次修改日期：2014 年 1 月 25 日\n" +
						"您若下載、安裝或使用 「MyMap」系列軟體、存取或使用 「MyMap」服務(以下統稱「產品」和「 服務」)，或是存取或使用「產品」所提供的任何內容，即表示您同意接受本服務條款(以下簡稱「 條款」)約束：請先詳閱本文件，再繼續下一步；此文件構成您與 CONTOSO 之間的約束協議。\n" +
						"您若下載、存取或使用「產品」，即表示您亦同意本條款。\n" +
						"1. 「產品」的使用。CONTOSO 授予您非專屬且不得轉讓的授權，讓您存取 「MyMap」軟體與服務，並可依據「條款」規定存取「產品」的「內容」(定義如下)。\n" +
						"2. 使用限制。除非您事先獲得 CONTOSO 的書面授權 (在適用情況下，可改由特定「內容」提供者授權)，否則不得從事下列行為：" +
						"(a) 複製、翻譯、修改「內容」或其任何部分，或製作相關衍生作品；" +
						"(b) 重新散佈、轉授權、出租、發佈、銷售、轉讓、以合約出租、推銷、轉移，或以其他任何方式提供第三方使用「產品」或「內容」；" +
						"(c) 對「服務」或其任何部分進行逆向工程、反譯或嘗試擷取原始程式碼 (除非經適用法律的明確許可或要求)；" +
						"(d) 使用「產品」時，讓您或任何人得以大量下載或大量提供任何「內容」，包括但不限於數字經緯度座標、圖像及可顯示的地圖資料；" +
						"(e) 刪除、隱藏或以任何方式修改任何出現在「產品」或「內容」中的警告或連結；或 " +
						"(f) 將「服務」或「內容」配搭任何下列裝置專用或相關的產品、系統或應用程式使用：" +
						"(i) 即時導航或路線導引，包括但不限於與使用者感應裝置進行同步定位的路口導航提示；或 " +
						"(g) 使用「產品」建立地方資訊或其他本地商家資訊的資料庫。\n" +
						"3. 適當行為；遵守法律與 CONTOSO 政策。您同意對「產品」使用期間的個人行為和內容負責，並承擔所有相關後果。您同意只將「產品」用於合法及正當目的，並遵守「條款」及任何 CONTOSO 提供的適用政策或指南。舉例來說，您同意不會在「服務」使用期間從事下列行為 (下列範例並未涵蓋所有違反規定的使用方式)：" +
						"(a) 誹謗、濫用、騷擾、跟蹤、威脅或以其他方式違反他人法律權利 (例如隱私權和公開權)；" +
						"(b) 上傳、張貼、以電子郵件寄送、散佈，或以任何其他方式提供任何不當、誹謗、猥褻或非法內容；" +
						"(c) 上傳、張貼、散佈或以任何其他方式提供侵害任何一方之專利權、商標、版權、商業機密或其他專屬權利的內容 (除非貴用戶為此權利之擁有者、已向相關擁有者取得許可，或有其他法律依據可使用此類內容)；" +
						"(d) 上傳、張貼、以電子郵件寄送、散佈或以任何其他方式宣傳層壓式行銷、提供連鎖信或破壞性的商業訊息或廣告；" +
						"(e) 上傳、張貼、以電子郵件寄送、散佈或以任何其他方式提供任何適用法律、「條款」或任何適用之「產品」政策或指引禁止的其他內容、訊息或通訊。" +
						"(f) 下載貴用戶知悉或理應知悉為他人非法散佈之檔案；" +
						"(g) 假冒他人或實體，或是竄改或刪除「內容」、軟體或其他資料出處或來源的作者資訊、專屬設計或標籤；" +
						"(h) 限制或阻止其他使用者使用及享有「產品」或 CONTOSO 服務；" +
						"(i) 使用任何漫遊器、自動尋檢程式、網站搜尋/擷取應用程式或其他裝置，對 CONTOSO 服務或「內容」之任何部分進行擷取或建立索引，或蒐集使用者資訊並用於任何未經授權的用途；" +
						"(j) 在提交內容中誤導或暗示 CONTOSO 贊助或認可該等內容；" +
						"(k) 以自動方式或以偽裝或詐欺方法建立使用者帳戶；" +
						"(l) 宣傳非法活動，或提供相關指引；" +
						"(m) 鼓勵針對任何團體或個人的人身傷害；或 " +
						"(n) 散佈病毒、網路蠕蟲、瑕疵、木馬程式或任何具破壞力的項目。\n" +
						"4. 「產品」的內容。 「MyMap」和可讓您存取及查看各種內容，包括但不限於攝影圖像、地圖、商家資訊、評論、交通，以及由 CONTOSO、其授權者和使用者所提供的其他相關資訊 (以下統稱「內容」)。此外，您可以選擇存取其他第三方透過 CONTOSO 服務 (例如 CONTOSO 小工具) 在「產品」中所提供的內容。您瞭解並同意以下規定：" +
						"(a) 地圖資料、路線和相關「內容」只供計劃之用。天候狀況、施工區域、道路封閉或其他事件，可能導致道路狀況或路線與地圖查詢結果不同，使用此「內容」時請自行作出判斷。\n" +
						"6. 擔保免責聲明與責任限制。(a) CONTOSO 及其授權者對任何內容或「產品」之正確性或完整性並不提供聲明或擔保。我們會以商業上合理的技術與注意程度提供「服務」，希望您會盡情使用，但CONTOSO 或其供應商或經銷商均不對「服務」做出任何特定保證。\n" +
						"例如，我們不會就「服務」中的內容、「服務」之特定功能及其可靠性、可用性和符合您的需求的能力，做出任何承諾。我們僅以「現狀」提供「服務」。部分司法管轄區會規定應提供特定擔保，例如對適銷性、特殊用途適用性及未侵權之默示擔保。凡法律准許時，我們均排除一切擔保責任。\n" +
						" (b) CONTOSO聲明不提供任何與「內容」及「產品」相關的擔保，對使用「內容」或「產品」導致的任何損害或損失，概不承擔任何責任。\n") 
		     .setNegativeButton(R.string.agree, new AgreeListener(this,settings))
		     .setPositiveButton(R.string.disagree, new DisagreeListener(this))
		     .show();
		     // The dialog's message view exists only once show() has built its content, so this
		     // lookup must come after show(). Before that, findViewById would return null and
		     // setTextSize would throw.
		     TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		     // setTextSize(float) takes scaled pixels, so this size of 15 follows the user's
		     // font-size setting.
		     textView.setTextSize(15);
		 }
		 else
		     startMainActivity();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Runs after super.onDestroy() and drops this activity's reference to the MapManager that
		// was built with it.
		engine = null;
	}

	
}
