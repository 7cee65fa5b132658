/*
 * Sets up interstitial ads from the "vivoad_params" JSON in service.config and answers has_ad and
 * get_ad requests. init_ad builds a static map from each config "code" to its slots on the UI
 * thread. For interstitial slots, init_ad(ADInfo) attaches a listener and create_interstial loads
 * the ad. The listener's events set each slot's ready flag, report back to the caller, and
 * schedule a reload 10 seconds after a click, close or failure. exec chooses a ready slot for the
 * requested code by weighted random draw and, for get_ad, shows it on top of the activity's
 * content view.
 */
package com.eq4096.up.vivoad;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.vivo.mobilead.interstitial.InterstitialAdParams;
import com.vivo.mobilead.interstitial.VivoInterstitialAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VivoAdPlugin implements IPlugin {
	private static final int POSITION_BOTTOM = 1;
	private static final int POSITION_TOP = 0;
	private static final int POSITION_TOP_LEFT = 2;
	private static final int POSITION_TOP_RIGHT = 3;
	private static final int POSITION_BOTTOM_LEFT = 4;
	private static final int POSITION_BOTTOM_RIGHT = 5;

	JSONObject config;
	/**
	 * Static, so every instance shares it. An empty map means slots have not been built yet, which
	 * init_ad, onResume and onPause all check.
	 */
	static HashMap<String,List<ADInfo>> ad = new HashMap<String,List<ADInfo>>();
	/**
	 * Becomes 1 once slots are built for at least one code, when setup is skipped because c1 is 0,
	 * or when the constructor throws. onResume and onPause retry init_ad only while it is still 0.
	 */
	public int init_flag = 0;
	Dialog dialog = null;

	public VivoAdPlugin()
	{
		try {
			String param = service.config.optString("vivoad_params", "");
			if (!"".equals(param)) {
				// When c1 is 0, setup is skipped, and because init_flag becomes 1 it is never
				// attempted later.
				int sign_res = service.config.optInt("c1", 0);
				if (sign_res==0) {
					init_flag = 1;
					return;
				}
				config = new JSONObject(param);
				// Slots need an Activity to create views and ads. Without one, init_flag stays 0
				// so a later onResume or onPause performs the build.
				if (UP.act != null) {
					init_ad();
				}
			}
		} catch (Exception e) {e.printStackTrace(); init_flag = 1;}
	}

	public void init_ad() throws Exception {
		debug.out("vivoad init_ad====");
		// Builds only once, since a non-empty map means slots exist. The work is posted to the UI
		// thread because it creates views and ad objects.
		if (ad.size()==0) {
			UP.act.runOnUiThread(new Runnable() {
				   public void run() {
					   try {
							// Expected shape:
							// {"ad_config":[{"code":"x","adtype":"interstitial","ad":[{"pos":"p1","count":2},{"pos":"p2"}]}]},
							// which gives code "x" two slots.
							JSONArray ad_config = config.getJSONArray("ad_config");
							debug.out("aaaaaaaad_config="+ad_config.toString());
							if (ad_config != null) {
								int length = ad_config.length();
								for (int i = 0; i < length; i++) {
									JSONObject code_config = ad_config.getJSONObject(i);
									String code = code_config.getString("code");
									JSONArray adpos = code_config.getJSONArray("ad");
									debug.out("code_config="
											+code_config.toString());
									int adpos_length = adpos.length();
									List<ADInfo> list = new ArrayList<ADInfo>();
									for (int k = 0; k < adpos_length; k++) {
										ADInfo info = new ADInfo();
										info.config = code_config;
										info.adconfig = adpos.getJSONObject(k);
										// A failure for one slot is only logged, and the slot is
										// still added in the not-ready state, so the code's other
										// slots stay usable.
										try {
										debug.out("ad_config="
											+ info.adconfig.toString());
										init_ad(info);
										}
										catch(Exception e) {
											e.printStackTrace();
										}
										debug.out("init_ad ADInfo====" + info);
										list.add(info);
									}
									// A code that appears twice replaces its earlier list. An
									// empty "ad_config" array leaves init_flag at 0.
									ad.put(code, list);
									init_flag = 1;
								}
							}
					   } catch (Exception e) {e.printStackTrace();}
				   }
				});
		}
	}

	/**
	 * Marks the slot not ready and creates the interstitial from pos and the listener on first
	 * use. Later calls reuse the same ad object and only call load again. Readiness comes back
	 * later through the listener's onAdReady.
	 */
	public void create_interstial(final ADInfo ad, final String pos, IAdListener listener) {
		try {
			VivoInterstitialAd mInterstitialAd = (VivoInterstitialAd) ad.ad;
			ad.ready = false;
			
			debug.out("mInterstitialAd load=================ready=false"+ad.ad);
			debug.out("mInterstitialAd load=================ready=false"+ad);
			if (ad.ad==null) {
				 InterstitialAdParams.Builder builder = new InterstitialAdParams.Builder(pos);
				 mInterstitialAd = new VivoInterstitialAd(UP.act, builder.build(), listener);
				 ad.ad = mInterstitialAd;
				 debug.out("mInterstitialAd load=================ready=false recreate"+ad.ad);
				 debug.out("mInterstitialAd load=================ready=false recreate"+ad);
			}
			
			debug.out("mInterstitialAd load=================222222 pos="+pos);
			mInterstitialAd.load();	
		} catch (Exception e) {
			e.printStackTrace();
			
			// retry loading after 10 seconds
			Thread t = new Thread() {
				public void run() {
					try {
						Thread.sleep(1000*10);
						UP.act.runOnUiThread(new Runnable() {
							   public void run() {
								   create_interstial(ad, pos,(IAdListener) ad.listen);
							   }
							});
					} catch (Exception e) {e.printStackTrace();}
				}
			};
			t.start();
		}
	}

	/**
	 * Hides any previous container and gives the slot a fresh FrameLayout. Only "interstitial"
	 * slots get a listener and a load. Banner, splash, video and other types end up with just the
	 * container.
	 */
	public void init_ad(final ADInfo ad) throws Exception {
		String ad_type = ad.config.getString("adtype");
		if (ad.container != null) {
			ad.container.setVisibility(View.GONE);
		}
		createviewgroup(ad,ad.adconfig);
		if (!"banner".equals(ad_type) && !"splash".equals(ad_type)) {
			if("interstitial".equals(ad_type))
			{
				// A missing "pos" throws here, and the init_ad loop catches and logs it, so the
				// slot stays not ready.
				final String pos = ad.adconfig.getString("pos");
				 IAdListener listener = new IAdListener() {
					 public void onAdShow() {
						 try {
							 debug.out("onAdPresent");
							 // Events reach a caller only after exec has stored a request in
							 // ad.req. That same JSONObject is edited in place, so each event
							 // overwrites "ret" and "event" and drops "error". It goes to the
							 // stored reply, or to UP.client when there is none.
							 if (ad.req != null) {
								 	JSONObject o = ad.req;
									o.remove("error");
									o.put("ret", 0);
									o.put("event", "show");
									if (ad.callback != null) {
										service_callback.callback(ad.callback, o.toString(), 0);
									}
									else
										service_callback.callback(UP.client, o.toString(), 0);						
									}
							} catch (Exception e) {e.printStackTrace();}
					   }
					   public void onAdClick() {
							try {
								debug.out("onAdClick");
								// The container was added to the content view by exec's get_ad
								// just before showAd, so it is taken down here.
								ViewGroup vc = UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
								vc.removeView(ad.container);
								
								// Reloads 10 seconds later so the slot can become ready again. The
								// sleep stays off the UI thread, and the reload is posted back
								// onto it.
								Thread t = new Thread() {
									public void run() {
										try {
											Thread.sleep(1000*10);
											UP.act.runOnUiThread(new Runnable() {
												   public void run() {
													   create_interstial(ad, pos,(IAdListener) ad.listen);
												   }
												});
										} catch (Exception e) {e.printStackTrace();}
									}
								};
								t.start();
								
								if (ad.req != null) {
									JSONObject o = ad.req;
									o.remove("error");
									o.put("ret", 0);
									o.put("event", "click");
									ad.ready = false;									
									if (ad.callback != null) {
										service_callback.callback(ad.callback, o.toString(), 0);
									}
									else
										service_callback.callback(UP.client, o.toString(), 0);						
								}
							} catch (Exception e) {e.printStackTrace();}
						}

					   public void onAdClosed() {
							try {
								debug.out("onAdDismissed");
								// Clearing ready at once keeps exec from choosing this slot until
								// onAdReady fires again.
								ad.ready = false;
								debug.out("onAdDismissed ad.ready==="+ad.ready);
								ViewGroup vc = UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
								vc.removeView(ad.container);
								
								Thread t = new Thread() {
									public void run() {
										try {
											Thread.sleep(1000*10);
											UP.act.runOnUiThread(new Runnable() {
												   public void run() {
													   create_interstial(ad, pos,(IAdListener) ad.listen);
												   }
												});
										} catch (Exception e) {e.printStackTrace();}
									}
								};
								t.start();
								
								if (ad.req != null) {
									JSONObject o = ad.req;
									o.remove("error");
									o.put("ret", 0);
									o.put("event", "close");
									ad.ready = false;									
									if (ad.callback != null) {
										service_callback.callback(ad.callback, o.toString(), 0);
									}
									else
										service_callback.callback(UP.client, o.toString(), 0);						
								}
							} catch (Exception e) {e.printStackTrace();}
						}

					   public void onAdFailed(final VivoAdError s) {
							try {
								debug.out("onAdFailed:"+s+
										";config="+ad.config.toString());
								// Failure also triggers the 10-second reload, so a slot that keeps
								// failing keeps retrying.
								ad.ready = false;
								ViewGroup vc = UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
								vc.removeView(ad.container);
								
								Thread t = new Thread() {
									public void run() {
										try {
											Thread.sleep(1000*10);
											UP.act.runOnUiThread(new Runnable() {
												   public void run() {
													   create_interstial(ad, pos,(IAdListener) ad.listen);
												   }
												});
										} catch (Exception e) {e.printStackTrace();}
									}
								};
								t.start();
								
								if (ad.req != null) {
									JSONObject o = ad.req;
									o.remove("error");
									o.put("ret", 0);
									o.put("event", "error");
									ad.ready = false;									
									if (ad.callback != null) {
										service_callback.callback(ad.callback, o.toString(), 0);
									}
									else
										service_callback.callback(UP.client, o.toString(), 0);
								}
							} catch (Exception e) {e.printStackTrace();}
						}

					   public void onAdReady() {
							try {
								debug.out("onAdLoaded:"+ad.config.toString());
								// Setting ready makes the slot eligible in exec's weighted draw.
								ad.ready = true;
								debug.out("onAdLoaded===ready=true"+ad);
								debug.out("onAdLoaded===ready=true"+ad.ad);
								ViewGroup vc = UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
								vc.removeView(ad.container);
								
								JSONObject o = null;
								// With no stored request, as on the first load after startup, a
								// fresh get_ad/interstitial "ready" message for this code is sent
								// to UP.client.
								if (ad.req == null) {
									o = new JSONObject();
									o.put("method", "get_ad");
									o.put("code", ad.config.optString("code"));
									o.put("type", "interstitial");
									o.put("event", "ready");
									o.put("ret", 0);
									o.put("action", "");
									service_callback.callback(UP.client, o.toString(), 0);
								} else {
									o = ad.req;
									o.remove("error");
									o.put("ret", 0);
									o.put("event", "ready");
									if (ad.callback != null) {
										service_callback.callback(ad.callback, o.toString(), 0);
									}
									else
										service_callback.callback(UP.client, o.toString(), 0);
								}
							} catch (Exception e) {e.printStackTrace();}
						}
						};
				 
				 // Saved so that retries in create_interstial and the reloads in these handlers
				 // reuse the same listener.
				 ad.listen = listener;
				 debug.out("mInterstitialAd ready load================="+ad);
				// The first load for this slot. Every later reload goes through the listener's
				// handlers.
				create_interstial(ad, pos, listener);
			}
			else if("video".equals(ad_type))
			{
			}
		}
	}

	String info = null;

	/**
	 * Builds the JSON describing the plugin's name, listed methods and ad types, and caches it in
	 * info. If building throws, the previously cached value is returned, which is null on the
	 * first call.
	 */
	public String getInfo() {
		try {
			JSONObject json = new JSONObject();
			json.put("name", "VIVOAD");
			JSONArray adtype = new JSONArray();
			adtype.put("interstitial");
			JSONArray supportmethod = new JSONArray();
			supportmethod.put("start_app");
			supportmethod.put("exit_game");
			supportmethod.put("get_ad");
			supportmethod.put("has_ad");
			json.put("support", supportmethod);
			json.put("supporttype", adtype);
			info = json.toString();
			debug.out("VivoAdPlugin getinfo");
		} catch (Exception e) {e.printStackTrace();}
		return info;
	}


	/**
	 * Retries the slot build that the constructor skipped when no Activity existed, as long as
	 * nothing has been built yet.
	 */
	public void onResume(String src, Object reply) {
				try {
					if (init_flag == 0 && ad.size() == 0)
						init_ad();
				} catch (Exception e) {e.printStackTrace();}
			}


	public void onPause(String src, Object reply) {
	
				try {
					if (init_flag == 0 && ad.size() == 0)
						init_ad();
				} catch (Exception e) {e.printStackTrace();}
			}


	/**
	 * A missing "type" or "code" throws and lands in the catch, which replies with ret -2. Types
	 * other than banner and interstitial return without any reply.
	 */
	public void exec(final String src, final Object reply) {
	
				try {
					JSONObject o = new JSONObject(src);
					final String method = o.optString("method", "unknow");
					debug.out("vivoad src==="+src);
					 
						final String type = o.getString("type");
						if ("banner".equals(type)||"interstitial".equals(type)) {
							String code = o.getString("code");
							debug.out("code===="+code);
							if (ad == null) {
					    		debug.out("ad====null");
					    	}
					    	else {
					    		List<ADInfo> list = ad.get(code);

								if (list != null) 
								{
									// Each ready slot gets the range [count_a, count_b) with a
									// width of its "count" (default 1). Example: counts 2, 1, 3
									// with the middle slot not ready give [0,2) and [2,5) and max
									// 5, so a draw of 3 picks the third slot.
									int max = 0;
									// weight the ready ads by their "count" setting
									for (final ADInfo one:list) 
									{
										// Slots that are not ready keep stale ranges from earlier
										// calls, which is why the matching loop checks ready
										// again.
										if(one.ready)
										{
											debug.out(one.adconfig.toString()+" ready");
											one.count_a = max;
											max += one.adconfig.optInt("count", 1);
											one.count_b = max;
										}
										else {
											debug.out(one.adconfig.toString()+" not ready"+one.ad);
											debug.out(""+one.adconfig.toString()+" not ready"+one);
										}
									}
									// A max of 0 means no slot for this code is ready, so the
									// caller gets ret -2.
									if (max !=0) {
										Random r = new Random();
										int select = r.nextInt(max);
										ADInfo select_t = null;
										debug.out("select=="+select);
										for (ADInfo one:list) {
											debug.out(one.adconfig.toString() + " a=" + one.count_a
													+ " b=" + one.count_b);
											if (one.ready && one.count_a <= select && select < one.count_b) {
												// The chosen slot takes this request and reply, so
												// its listener's later show, click, close and error
												// events go to this caller. This happens for has_ad
												// too.
												one.req = o;
												one.callback = reply;
												select_t = one;
												break;
											}
										}
										final ADInfo select1 = select_t;
										// ret is 0 when the draw matched a slot and -2 otherwise.
										// The reply is sent right away.
										if ("has_ad".equals(method)) {
											int ret = -2;
											if (select1 != null) {
												ret = 0;
											}
											debug.out("vivoad return==" + o.toString());
											o.put("ret", ret);
											service_callback.callback(reply, o.toString(), ret);
											return;
										}
										// get_ad gets no immediate reply. The caller hears back
										// through the listener's show, click, close or error
										// events. Other methods with a ready slot get no reply at
										// all.
										if ("get_ad".equals(method)) {
											UP.act.runOnUiThread(new Runnable() {
												   public void run() {
													   try {
														   if ("interstitial".equals(type)) 
															{
																ViewGroup vc = UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
																// addView throws if the view already has a parent,
																// so the container is first detached from the
																// content view, which is the only place it is ever
																// added.
																if(select1.container.getParent()!=null)
																{
																	vc.removeView(select1.container);
																}
									
																vc.addView(select1.container);
																VivoInterstitialAd interstitial = (VivoInterstitialAd) select1.ad;
																interstitial.showAd();

															}
													   } catch (Exception e) {e.printStackTrace();}
												   }
												});
										}
									} else {
										debug.out("max=="+max);
										o.put("ret", -2);
										service_callback.callback(reply, o.toString(), -2);
									}
								}
								else {
									debug.out("ad= list===null");
									o.put("ret", -2);
									service_callback.callback(reply, o.toString(), -2);
								}
							}
						}
					
				} catch (Exception e) {
					// Any failure rebuilds the request from src and replies with ret -2. A "pay"
					// method is also rewritten as "pay_result" with exception order fields. If src
					// itself cannot be parsed, nothing is sent.
					e.printStackTrace();
					try {
						JSONObject o = new JSONObject(src);
						final String method = o.optString("method", "unknow");
						if ("pay".equals(method))

						{
							o.put("method", "pay_result");

							o.put("order", "exception");
							o.put("orderId", "exception");
						}

						o.put("ret", -2);
						service_callback.callback(reply,
								o.toString(), -2);
					} catch (Exception ee) {
					}
				}
			}
	/**
	 * Only hides every slot's container. The map and ad objects stay, so a later init_ad still
	 * sees slots and does not rebuild them.
	 */
	public void onDestroy(String src, Object reply) {
		
				try {
					Iterator<Map.Entry<String, List<ADInfo>>> j = ad.entrySet().iterator();
					while(j.hasNext()) {
						Map.Entry<String, List<ADInfo>> e = j.next();
						List<ADInfo> list = e.getValue();
						Iterator<ADInfo> k = list.iterator();
						while(k.hasNext()) {
							final ADInfo info = k.next();
							info.destroy();
						}
					}

				} catch (Exception e) {e.printStackTrace();}
			}

	/**
	 * Gives the slot a new, empty FrameLayout tied to the current Activity. It is attached to the
	 * content view only while an ad is being shown.
	 */
	public void createviewgroup(ADInfo ad,JSONObject config) 
	{
			ad.container = new FrameLayout(UP.act);
	}

	/**
	 * No-op, because the plugin has no work for these lifecycle events.
	 */
	@Override
	public void onNewIntent(String src, Object reply) {
		
	}

	@Override
	public void onActivityResult(String src, Object reply) {
		
	}
}
