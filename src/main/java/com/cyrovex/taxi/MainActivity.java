/*
 * Lets the user fill in a taxi order form (service, pickup, destination, time and extra
 * conditions) and sends it as XML to an order handler, first to get a price and then to place the
 * order. Each form row starts a picker activity with its own request code, and onActivityResult
 * copies the result into the row labels and the shared info array. The price task and the order
 * task build the same OrderRequest from info, take the returned ooUID and poll a status request
 * every two seconds for up to a minute. The canceled flag and price carry the outcome from the
 * background thread to onPostExecute. Name and phone are kept in preferences across restarts.
 */
package com.cyrovex.taxi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class MainActivity extends Activity implements View.OnClickListener {
	private LinearLayout row_where;
	/**
	 * Last flags returned by the Conditions picker: index i is 1 when conditions[i] is chosen. It
	 * is passed back as the options extra on the next visit and is null until a first result
	 * arrives.
	 */
	private int[] options;
	private LinearLayout rowService;
	private LinearLayout row_from;
	
	private TableRow row_time;
	private TableRow row_opt;
	
	private TextView city;
	private TextView from;
	private TextView where;
	private TextView opt;
	
	/**
	 * Icon views parallel to conditions: opt_image[i] is shown while condition i is chosen.
	 */
	private int[] opt_image;
	
	/**
	 * False while the route-undefined option is chosen. In that case no destination route is added
	 * to requests, and the validity checks rely on the hidden destination row instead.
	 */
	private boolean getWhere=true;
	/**
	 * Destination orderRoute element, rebuilt at the start of each request from info[10] and
	 * info[11], or empty when getWhere is false.
	 */
	private String param_where="";
	
	/**
	 * XML tags for the five options, in the same order as the flags in options and as info[3] to
	 * info[7].
	 */
	private String[] conditions;
	
	/**
	 * Static, so it outlives recreate(). It is set by loadData from the data_info preferences and
	 * sent unescaped as ooCustomerID and in the Referer header of every request.
	 */
	protected static String dispatchingId;
	
	/**
	 * Form values from picker results: 0 entrance, 1 comment, 2 feed time (empty means as soon as
	 * possible), 3 to 7 condition tags, 8 and 9 pickup street and house, 10 and 11 destination
	 * street and house.
	 */
	private String[] info;
	private Button btn_calc;
	private Button btn_order;
	private Button about;
	
	private EditText name;
	private EditText phone;
	
	/**
	 * Body of the latest OrderRequest reply with its line breaks dropped; only its ooUID attribute
	 * is used.
	 */
	private StringBuffer answer;
	/**
	 * Cost parsed by the last poll of the price task, read by onPostExecute after doInBackground
	 * returns.
	 */
	private double price;
	
	private String urlPrice="http://widget.evos.in.ua/Handlers/Orders.ashx";
	private SharedPreferences sp;
	/**
	 * Set by either task when a minute of polling passes. onPostExecute reads it to choose what to
	 * show, then clears it so the next request starts unset.
	 */
	private boolean canceled=false;
	private String tag="TAG";
	// a failed request, reported on the main thread, where the dialog and recreate() belong
	private final Runnable requestFailed = new Runnable() {
		@Override
		public void run() {
			showMessage(getResources().getString(R.string.message));
			recreate();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		conditions = new String[] { "<ocRouteUndefined/>", "<ocWagon/>", "<ocConditioner/>", "<ocBaggage/>", "<ocAnimal/>" };	

		// Every entry starts as an empty string, so the length checks and XML concatenation never
		// see null before a picker supplies a value.
		info = new String[12];
		for (int i = 0; i < info.length; i++) {
			info[i] = "";
		}		

		rowService = (LinearLayout) findViewById(R.id.row_service);		
		rowService.setOnClickListener(this);

		row_from = (LinearLayout) findViewById(R.id.row2);
		row_from.setOnClickListener(this);

		row_where = (LinearLayout) findViewById(R.id.row3);
		row_where.setOnClickListener(this);

		row_time = (TableRow) findViewById(R.id.row5);
		row_time.setOnClickListener(this);

		row_opt = (TableRow) findViewById(R.id.row7);
		row_opt.setOnClickListener(this);

		from = (TextView) findViewById(R.id.from_id);
		where = (TextView) findViewById(R.id.where_id);
		opt = (TextView) findViewById(R.id.opt_id);

		opt_image = new int[] { R.id.opt_1, R.id.opt_2, R.id.opt_3, R.id.opt_4,
				R.id.opt_5 };

		name = (EditText) findViewById(R.id.name_id);
		phone = (EditText) findViewById(R.id.phone_id);

		// Runs after name and phone are bound, because it fills them from saved preferences. It
		// also sets dispatchingId and may open the service dialog.
		loadData();
	
		about = (Button) findViewById(R.id.info);
		about.setVisibility(View.VISIBLE);

		btn_calc = (Button) findViewById(R.id.calc_id);
		btn_order = (Button) findViewById(R.id.order_id);
	
		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Send data for Analytics
				ParseAnalytics.trackEventInBackground("INFO_OPEN");
				
				Intent intent = new Intent(MainActivity.this, About.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);	
			}
		});

		btn_calc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				//Send data for Analytics
				ParseAnalytics.trackEventInBackground("GET_PRICE");
				
				
				if (hasInetConnection()) {
					try {
						// Stays unclickable for the whole request; onPostExecute or a failed
						// validation makes it clickable again.
						btn_calc.setClickable(false);
						if (checkValid()) {
							new AsyncTask<Void, Void, Void>() {
								private ProgressDialog progress;

								// These initializers run when the task is created on the main
								// thread, so doInBackground works on copies and never reads the
								// views.
								private String progress_text = getResources()
										.getString(R.string.loading);

								private String nameText = name.getText()
										.toString().trim();
								private String phoneText = phone.getText()
										.toString().trim();

								@TargetApi(Build.VERSION_CODES.HONEYCOMB)
								@Override
								protected Void doInBackground(Void... params) {
									if (getWhere) {
										param_where = "<orderRoute siName='"
												+ escapeXml(info[10]) + "' hiNumber='"
												+ escapeXml(info[11]) + "'/>";
									} else {
										param_where = "";
									}

									try {
										URL url = new URL(urlPrice);
										URLConnection urlConn = url.openConnection();
										// Enabling output makes the HTTP connection send a request
										// body, which turns it into a POST.
										urlConn.setDoOutput(true);
										urlConn.addRequestProperty("Content-Type",
												"text/html, charset=utf-8");		
										urlConn.addRequestProperty("Referer","http://widget.evos.in.ua/?dispatchingID="+dispatchingId);

										OutputStreamWriter writer = new OutputStreamWriter(
												urlConn.getOutputStream(), "UTF-8");

										// ooCalcCost='1' asks only for a cost; orderTaxi sends the
										// same request with '0'. User text is escaped, while the
										// condition tags in info[3] to info[7] go in as raw XML.
										String s = "<OrderRequest ooCustomerID='"
												+ dispatchingId 
												+ "' ooClientName='"
												+ escapeXml(nameText)
												+ "' ooPhone='"
												+ escapeXml(phoneText)
												+ "' ooEntrance='"
												+ escapeXml(info[0])
												+ "' ooUserComment='"
												+ escapeXml(info[1])
												+ "' ooFeedTime='"
												+ escapeXml(info[2])
												+ "' ooCalcCost='1' ownerPage='' locate='UA'>"
												+ "<orderCondition>"
												+ info[3]
												+ info[4]
												+ info[5]
												+ info[6]
												+ info[7]
												+ "</orderCondition>"
												+ "<orderRoute siName='"
												+ escapeXml(info[8])
												+ "' hiNumber='"
												+ escapeXml(info[9])
												+ "'/>"
												+ param_where
												+ "</OrderRequest>";
										
										writer.write(s);
										writer.flush();
										
										// Lines are joined with no separator, so the substring
										// search below runs over one continuous string.
										answer = new StringBuffer();
										BufferedReader reader = new BufferedReader(
												new InputStreamReader(
														urlConn.getInputStream()));

										String line;
										while ((line = reader.readLine()) != null) {
											answer.append(line);
										}

										writer.close();
										reader.close();
										
										// Copies the reply from ooUID= up to the first " ooC" into
										// a status request. For example, a reply holding ooUID='7'
										// ooCost=... gives <OrderCostStatusRequest ooUID='7'/>.
										s = "<OrderCostStatusRequest "+answer.substring(answer.indexOf("ooUID="), answer.indexOf(" ooC"))+ "/>";
										
										// poll until the cost is known or a minute has passed
										boolean b=false;
										long currentTime=System.currentTimeMillis();
										while(!b){
													URL url_posts = new URL("http://widget.evos.in.ua/Handlers/Orders.ashx");
													URLConnection conn = url_posts.openConnection();
													conn.setDoOutput(true);
													conn.addRequestProperty("Referer","http://widget.evos.in.ua/?dispatchingID="+dispatchingId);			

													OutputStreamWriter write = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
													write.write(s);
													write.flush();
													write.close();

													StringBuffer sb = new StringBuffer();										
													// Scanner tokens are appended with no separator, so
													// all whitespace in the reply is gone before the
													// cost is cut out.
													Scanner r = new Scanner(conn.getInputStream());
																						
													while(r.hasNext()){
														sb.append(r.next());
													}										
													r.close();
													
													// Starts 11 characters after OrderCost= begins (its
													// ten characters plus one more) and stops one
													// character before OrderStatus, then turns a decimal
													// comma into a point. For example,
													// OrderCost='45,5'OrderStatus yields 45,5, which
													// parses as 45.5.
													price= Double.parseDouble(sb.substring(sb.indexOf("OrderCost=")+11, sb.indexOf("OrderStatus")-1).replace(",", "."));
													// Ends the loop only on a Success reply with a
													// positive cost; a zero cost keeps polling.
													if(sb.indexOf("Success")>0 && price>0){
														b=true;
														}
													try {
														// Each poll is followed by a two-second wait. Once
														// more than 60000 ms have passed since polling
														// began, canceled is set and the loop stops.
														Thread.currentThread().sleep(2000);
														if((System.currentTimeMillis()-currentTime)>60000) {
															canceled=true;
															b=true;
														}																											
												     } catch (InterruptedException e) {
														showMessage(getResources().getString(R.string.message));
														e.printStackTrace();															
														recreate();
												     }											
										}
										
									} catch (IOException e) {
										// cancel() skips onPostExecute, as no price came
										cancel(false);
										runOnUiThread(requestFailed);
										e.printStackTrace();
									}

									return null;

								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progress = ProgressDialog.show(
											MainActivity.this, "", progress_text, true, false);

								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);
									

									// A timed-out poll shows the error layout through the service
									// dialog instead of a price.
									if(canceled) {
										showServiceDialog(R.layout.error_dialog_view);
										canceled=false;
									}else {									
										// %s prints price the way Double.toString does, so 45.5
										// becomes "45.5" followed by the currency string and a
										// period.
										showPriceDialog(String.format("%s %s.",price,getResources().getString(R.string.currency)));
									}
									btn_calc.setClickable(true);
									progress.dismiss();
								}
							}.execute();
						} else {
							// Validation failed, so no request is made and the button is released
							// at once.
							Toast.makeText(
									MainActivity.this,
									getResources().getString(R.string.error_mess),
									Toast.LENGTH_SHORT).show();
							btn_calc.setClickable(true);
						}
					} catch (Exception e) {
						showMessage(getResources().getString(R.string.message));
					}

				} else {					
					showMessage(getResources().getString(R.string.connection));					
				}
			}
		});

		btn_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasInetConnection()) {
					// Made clickable again at the end of orderTaxi, whether or not validation
					// passes.
					v.setClickable(false);
					orderTaxi();	
				} else {					
					showMessage(getResources().getString(R.string.connection));					
				}
			}
		});

	}
	
	private void loadData() {
		sp = this.getPreferences(MODE_PRIVATE);
		// Saved text is appended only to an empty field, so a second call after the service picker
		// returns does not double it.
		name.append(name.getText().length()>0?"":sp.getString("name", ""));
		phone.append(phone.getText().length()>0?"":sp.getString("phone", ""));
		
		SharedPreferences pref = getSharedPreferences("data_info", MODE_PRIVATE);
		String service= pref.getString("name", "");
		// A service counts as chosen only if both its name and its dispatching id are stored;
		// otherwise the service dialog opens.
		if(service.length()>0){
			String did=pref.getString("dispatchingId", "");
			if(did.length()>0){
				dispatchingId=did;
				// This local shadows the name EditText and refers to the service name label.
				TextView name=((TextView)  rowService.findViewById(R.id.service_name));
				name.setText(service);
				// city is assigned only here, so it stays null until a service with an id has been
				// loaded.
				city= ((TextView)  rowService.findViewById(R.id.service_city));
				city.setVisibility(View.VISIBLE);
				city.setText(pref.getString("city", ""));
			}else{
				showServiceDialog(R.layout.dialog_view);
			}
		}else{
			showServiceDialog(R.layout.dialog_view);
		}		
	}

	/**
	 * Shows the given layout in a MyDialog with a transparent window background; used for the
	 * service prompt and for the price timeout.
	 */
	private void showServiceDialog(int viewLayout) {
		MyDialog d = new MyDialog(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog);
		d.setView(viewLayout);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));	
		d.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Dialog showPriceDialog(String msg) {
		 AlertDialog.Builder al= new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
		  al.setTitle(getResources().getString(R.string.price_title))
		 .setMessage(msg)
	      .setPositiveButton(getResources().getString(R.string.order_btn), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	              
					//Send data for Analytics
					Map<String, String> dimen=new HashMap<String, String>();
					dimen.put("name", ((TextView) rowService.findViewById(R.id.service_name)).getText().toString());
					dimen.put("city", city.getText().toString());
					ParseAnalytics.trackEventInBackground("MAKE_ORDER", dimen);
	        	 orderTaxi();	        	
	          }
	      })
	      .setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	              dialog.cancel();
	          }
	      })
	      .setCancelable(false).create();
	    return al.show();
	  }	

	@Override
	public void onClick(View v) {
		// Each row starts a picker with a request code from 0 to 4, and onActivityResult switches
		// on that code.
		switch (v.getId()) {
		case R.id.row_service:
			Intent ps=new Intent(MainActivity.this, CopyOfPickService.class).putExtra("dispatchingId", dispatchingId);
			startActivityForResult(ps, 0);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;

		case R.id.row2:
			// The current street and house are passed only when the label shows a chosen address
			// rather than the placeholder text.
			if (!from.getText().equals(
					getResources().getString(R.string.from))) {
				String[] from = new String[] { info[8], info[9] };				
				Intent intent_from = new Intent(MainActivity.this, From.class)
						.putExtra("from", from);
				startActivityForResult(intent_from, 1);
			} else {
				Intent intent_from = new Intent(MainActivity.this, From.class);
				startActivityForResult(intent_from, 1);
			}
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;

		case R.id.row3:
			if (!where.getText().equals(
					getResources().getString(R.string.where))) {
				String[] where = new String[] { info[10], info[11] };
				Intent intent_where = new Intent(MainActivity.this, Where.class)
						.putExtra("where", where);
				startActivityForResult(intent_where, 2);
			} else {
				Intent intent_where = new Intent(MainActivity.this, Where.class);
				startActivityForResult(intent_where, 2);
			}
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		case R.id.row5:
			Intent intent_time = new Intent(MainActivity.this, Time.class);
			startActivityForResult(intent_time, 3);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;

		case R.id.row7:
			Intent intent_options = new Intent(MainActivity.this,
					Conditions.class).putExtra("options", options);
			startActivityForResult(intent_options, 4);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		}

	}

	/**
	 * Reads a value stored by the service picker in data_info, or an empty string if it is absent.
	 */
	private String getItemInfo(String field) {
		SharedPreferences sp = getSharedPreferences("data_info",
				Context.MODE_PRIVATE);
		return sp.getString(field, "");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picker that finishes without result data leaves the form unchanged.
		if (data != null) {

			switch (requestCode) {
			case 0:
				// If a service with a different dispatching id was picked, the address labels
				// return to their placeholders, so both checks fail until addresses are picked
				// again. info keeps the old values.
				if (dispatchingId != null && !dispatchingId.equals(getItemInfo("dispatchingId"))) {
					resetFields();
				}
				loadData();
				break;
			case 1:
				// The result holds street, house, entrance and comment in that order. An empty
				// street restores the placeholder and leaves info untouched.
				String[] from = data.getStringArrayExtra("from");
				if (from[0] == null || from[0].length() < 1) {
					this.from.setText(R.string.from);
				} else {
					if (from[1] == null || from[1].length() < 1) {
						this.from.setText(from[0]);
					} else {
						this.from.setText(from[0] + ", " + from[1]);
					}
					info[8] = from[0];
					info[9] = from[1];
					info[0] = from[2];
					info[1] = from[3];

				}
				break;
			case 2:
				String[] where = data.getStringArrayExtra("where");
				if (where[0] == null || where[0].length() < 1) {
					this.where.setText(R.string.where);
				} else {

					if (where[1] == null || where[1].length() < 1) {
						this.where.setText(where[0]);
					} else {
						this.where.setText(where[0] + ", " + where[1]);
					}
					info[10] = where[0];
					info[11] = where[1];

				}
				break;
			case 3:
				TextView time_opt = (TextView) findViewById(R.id.time_id);
				String time_soon = data.getStringExtra("time");
				// An empty time means as soon as possible, which is sent as an empty ooFeedTime.
				if (!time_soon.equals("")) {
					time_opt.setText(String.format("%s %s",getResources().getString(R.string.order_at),time_soon));
					info[2] = time_soon;
				} else {
					time_opt.setText(R.string.soon);
					info[2] = "";
				}
				break;

			case 4:
				// Counts unchosen options; when all five are off, the label shows the without
				// text.
				int none_opt=0;
				options = data.getIntArrayExtra("options");
				// For example, flags {1,0,1,0,0} set info[3] to <ocRouteUndefined/> and info[5] to
				// <ocConditioner/>, show icons 1 and 3, and empty the other three slots.
				for (int i = 0; i < options.length; i++) {
					if (options[i] == 1) {
						opt.setText("");
						findViewById(opt_image[i]).setVisibility(View.VISIBLE);
						info[i + 3] = conditions[i];
					} else {
						findViewById(opt_image[i]).setVisibility(View.GONE);
						info[i + 3] = "";
						none_opt++;
					}
				}
				// Flag 0 is route undefined: it hides the destination row, so requests carry no
				// destination and the checks accept the hidden row.
				if (options[0] == 1) {
					row_where.setVisibility(View.GONE);
					getWhere = false;
					info[3] = "<ocRouteUndefined/>";
				} else {
					row_where.setVisibility(View.VISIBLE);
					getWhere = true;
					info[3] = "";
				}
				if (none_opt == 5) {
						opt.setText(R.string.without);
				} 
				break;
			}
		}
	}

	/**
	 * Only the labels are reset; this is enough to make checkValid and checkOrderValid fail until
	 * new addresses are chosen.
	 */
	private void resetFields() {
		from.setText(getResources().getString(R.string.from));
		where.setText(getResources().getString(R.string.where));
	}
	
	/**
	 * Validates the form, then sends the same OrderRequest as the price task with ooCalcCost='0'
	 * and polls OrderStatusRequest until a reply contains Success or a minute passes.
	 */
	private void orderTaxi(){
		if (checkOrderValid()) {
			new AsyncTask<Void, Void, Void>() {
				private ProgressDialog progress;
				// Captured on the main thread when the task is built, like the name and phone text
				// below.
				private String progress_text = getResources().getString(R.string.order_process);
				private String nameText = name.getText()	.toString().trim();
				private String phoneText = phone.getText().toString().trim();

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				protected Void doInBackground(Void... params) {

					if (getWhere) {
						param_where = "<orderRoute siName='"
								+ escapeXml(info[10]) + "' hiNumber='"
								+ escapeXml(info[11]) + "'/>";
					} else {
						param_where = "";
					}

					try {

						URL url_order = new URL(urlPrice);
						URLConnection conn_order = url_order.openConnection();
						conn_order.setDoOutput(true);
						conn_order.addRequestProperty("Content-Type",
								"text/html, charset=utf-8");		
						conn_order.addRequestProperty("Referer","http://widget.evos.in.ua/?dispatchingID="+dispatchingId);

						OutputStreamWriter writer_order = new OutputStreamWriter(
								conn_order.getOutputStream(), "UTF-8");

						String s_order = "<OrderRequest ooCustomerID='"
								+ dispatchingId
								+ "' ooClientName='"
								+ escapeXml(nameText)
								+ "' ooPhone='"
								+ escapeXml(phoneText)
								+ "' ooEntrance='"
								+ escapeXml(info[0])
								+ "' ooUserComment='"
								+ escapeXml(info[1])
								+ "' ooFeedTime='"
								+ escapeXml(info[2])
								+ "' ooCalcCost='0' ownerPage='' locate='UA'>"
								+ "<orderCondition>"
								+ info[3]
								+ info[4]
								+ info[5]
								+ info[6]
								+ info[7]
								+ "</orderCondition>"
								+ "<orderRoute siName='"
								+ escapeXml(info[8])
								+ "' hiNumber='"
								+ escapeXml(info[9])
								+ "'/>"
								+ param_where
								+ "</OrderRequest>";
						
						writer_order.write(s_order);
						writer_order.flush();
						
						answer = new StringBuffer();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										conn_order.getInputStream()));

						String line;
						while ((line = reader.readLine()) != null) {
							answer.append(line);
						}

						writer_order.close();
						reader.close();
						
						// Same ooUID cut as in the price task, but wrapped in an order status
						// request.
						s_order = "<OrderStatusRequest "+answer.substring(answer.indexOf("ooUID="), answer.indexOf(" ooC"))+ "/>";
						
						// poll until the order is accepted or a minute has passed
						boolean b=false;
						long currentTime=System.currentTimeMillis();
						while(!b){
									URL url_posts = new URL("http://widget.evos.in.ua/Handlers/Orders.ashx");
									URLConnection conn = url_posts.openConnection();
									conn.setDoOutput(true);
									conn.addRequestProperty("Referer","http://widget.evos.in.ua/?dispatchingID="+dispatchingId);			
									OutputStreamWriter write = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
									write.write(s_order);
									write.flush();
									write.close();
									StringBuffer sb = new StringBuffer();										
									Scanner r = new Scanner(conn.getInputStream());
																		
									while(r.hasNext()){
										sb.append(r.next());
									}
									r.close();
																		
									// Unlike price polling, any Success reply ends the loop and no
									// cost is read.
									if(sb.indexOf("Success")>0){
										b=true;
										}
									try {
										Thread.currentThread().sleep(2000);
										// The !b test stops a success that arrives after a minute
										// from being reported as a timeout.
										if(!b && (System.currentTimeMillis()-currentTime)>60000) {
											canceled=true;
											b=true;
										}
								     } catch (InterruptedException e) {
											showMessage(getResources().getString(R.string.message));
											e.printStackTrace();	
											recreate();
								     }						
						}
						

					} catch (IOException e) {
						// cancel() skips onPostExecute, as the order was not taken
						cancel(false);
						runOnUiThread(requestFailed);
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progress = ProgressDialog.show(
							MainActivity.this, "", progress_text, true, false);
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					progress.dismiss();
					// A timeout shows the general failure message; otherwise the order status text
					// is shown.
					showMessage(getResources().getString(canceled ? R.string.message : R.string.order_status));
					canceled=false;
				}
			}.execute();
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.validation_error),
					Toast.LENGTH_SHORT).show();			
		}

		// Runs right after the task starts or the toast is shown, not when the order finishes. The
		// non-cancelable progress dialog blocks the form in the meantime.
		btn_order.setClickable(true);
	
	}

	// escapes a value for use inside a single-quoted XML attribute
	private static String escapeXml(String value) {
		// A null value stays null, and string concatenation then writes it as the text null.
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// twice. For example, A&B's becomes A&amp;B&apos;s.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Dialog showMessage(String msg) {
		 AlertDialog.Builder al= new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
		  al.setMessage(msg)
	      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	              dialog.cancel();
	          }
	      })
	      .setCancelable(false).create();
	    return al.show();
	  }

	private boolean checkOrderValid() {
		String f = getResources().getString(R.string.from);
		// True when pickup and destination are both chosen with non-empty streets, or when pickup
		// is chosen and the destination row is hidden by the route-undefined option. In both cases
		// name and phone must be non-empty.
		return ((!from.getText().equals(f) && !where.getText()
				.equals(getResources().getString(R.string.where))
				&& (info[8].length() > 0) && (info[10].length() > 0)
				&& (name.length() > 0) && (phone.length() > 0)) || ((!from
				.getText().equals(f))
				&& (name.length() > 0) && (phone.length() > 0) && !row_where
					.isShown()));
	}

	private boolean checkValid() {
		String f = getResources().getString(R.string.from);
		// Same address rules as checkOrderValid, but without requiring name or phone, since a
		// price needs only the route.
		return ((!from.getText().equals(f))
				&& (!where.getText()
						.equals(getResources().getString(R.string.where))
						&& (info[8].length() > 0) && (info[10].length() > 0)) || ((!from
				.getText().equals(f)) && !row_where.isShown()));
	}

	@Override
	protected void onDestroy() {
		// Saves name and phone before the activity goes away; recreate() passes through here too,
		// so typed contact data survives it.
		saveData();
		super.onDestroy();
	}
	
	private void saveData(){
		sp = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("name", name.getText().toString());
		ed.putString("phone", phone.getText().toString());
		// commit writes synchronously, so the values are stored before destruction continues.
		ed.commit();
	}

	
	private boolean hasInetConnection() {
		ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connect.getActiveNetworkInfo();
		// Only an active, connected network whose type name is wifi or mobile counts as a
		// connection.
		if (net != null
				&& net.isConnected()
				&& (net.getTypeName().equalsIgnoreCase("wifi") || net
						.getTypeName().equalsIgnoreCase("mobile"))) {
			return true;
		} else {
			return false;
		}

	}


}
