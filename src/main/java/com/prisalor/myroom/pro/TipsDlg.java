/*
 * Dialog that shows an HTML tips page from the app assets in a WebView. The page is chosen by
 * which screen class opened the dialog. A checkbox stores the don't-show-again choice through
 * ITipsDlg. The constructor only picks the file name and title, and the view is built in onCreate.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.pro.Viewer3D.GLInteriorActivity;

import java.util.Locale;

public class TipsDlg extends Dialog {

	Activity m_context;
	
	ImageButton m_close;
	CheckBox m_dontShowAgain;

	String m_fileTipsName;
	int	m_titleId;
	
	ITipsDlg m_iface;

	/**
	 * Matches cls by class name against four screens. For any other class neither the file name
	 * nor the title id is set.
	 */
	public TipsDlg(Activity context, Class<?> cls, ITipsDlg iface) {
		super(context);
		m_context = context;
		m_iface = iface;
		if (cls.getName().equals(GLExteriorActivity.class.getName())){
			m_fileTipsName = "exterior_tips.htm";
			m_titleId = R.string.outerView;
		}
		
		if (cls.getName().equals(GLInteriorActivity.class.getName())){
			m_fileTipsName = "interior_tips.htm";
			m_titleId = R.string.walkthrough;
		}
		
		if (cls.getName().equals(PlanActivity.class.getName())){
			m_fileTipsName = "plan_tips.htm";
			m_titleId = R.string.sketch_your_plan;
		}
		
		if (cls.getName().equals(CanvasActivity.class.getName())){
			m_fileTipsName = "texture_tips.htm";
			m_titleId = R.string.designTheWall;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View v = LayoutInflater.from(m_context).inflate(R.layout.tips_dlg, null);
		// requestWindowFeature must come before setContentView, which is why the content is set at
		// the end.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		
		TextView title = (TextView)v.findViewById(R.id.tips_dlg_title);
		title.setText(m_titleId);
		
		m_dontShowAgain = (CheckBox)v.findViewById(R.id.dontShowAgainBtn);
		// The checkbox shows the inverse of showTips(): checked means tips are off. Every toggle
		// writes the inverse back.
		m_dontShowAgain.setChecked(!m_iface.showTips());
		m_dontShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_iface.showTips(!isChecked);
			}
		});
		
		m_close  = (ImageButton)v.findViewById(R.id.btn_close);
		m_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// With a German locale, for example, path becomes raw-de/plan_tips.htm, while url keeps
		// pointing at raw/plan_tips.htm until the check below replaces it.
		String path = "raw/" + m_fileTipsName;
		String url = "file:///android_asset/" + path;
		String sLang = Locale.getDefault().getLanguage();
		// localized tips are used only when the asset exists
		if(sLang.equals("ja") || sLang.equals("de")){
			path = "raw-" + sLang + "/" + m_fileTipsName;
			if(Utils.AssetsFileExists(m_context, path))
				url = "file:///android_asset/" + path;
		}
		
		WebView webview = (WebView)v.findViewById(R.id.tips_view);
		webview.loadUrl(url);
		
		setContentView(v);
	}

}
