/*
 * Builds a phone-dialer screen: a title bar over an inflated panel holding a number field, a
 * scrolling call-status log, call, end and balance buttons, and a twelve-key pad. Each key plays a
 * tone while held. A key press either appends to the number or, during a call with a known peer,
 * goes out as an in-band digit message. The call, end and digit handlers read call state from the
 * shared activity (IN_CALL, the session ids, the peer JID) and write XML commands to its service
 * socket, skipping the write when that socket is null. Call-progress methods append lines to the
 * status log and swap it with the input row.
 */
package com.bridano;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A vertical LinearLayout that stacks the title bar first and the inflated dialer panel second;
 * the view fields are looked up once, in the constructor.
 */
public class DialerView extends LinearLayout {

    /**
     * Holds the most recent fade-in started by showInfo or hideInfo; each of those calls replaces
     * it.
     */
    public Animation               anim1;
    public Animation               anim2;

    /**
     * Owning activity; its IN_CALL flag, call session ids, peer JID, balance, homepage and service
     * socket drive the button handlers and add.
     */
    public Bridano               activity;

    /**
     * Shared by all buttons: each ACTION_DOWN starts a tone on it and each ACTION_UP stops it.
     * Volume 70 is on ToneGenerator's 0 to 100 scale, on the music stream.
     */
    public ToneGenerator           tone;

    public TitleBar                dialer_title;

    public View                    dialer_panel;

    /**
     * The input row and the info row take turns: showInfo and hideInfo each leave exactly one of
     * them visible.
     */
    public LinearLayout            dialer_row_input;
    public LinearLayout            dialer_row_info;

    public EditText                dialer_input;
    /**
     * Call-status log; each call-event method appends one line, and nothing in this class clears
     * it.
     */
    public TextView                dialer_info;

    public ScrollView              dialer_row_info_scroll;

    public Button                  dialer_balance;

    /**
     * Keypad container; refresh hides it when Device.SCREEN_HEIGHT is below 480.
     */
    public LinearLayout            dialer_dialpad;

    /**
     * Order matters: the panel is inflated before any findViewById, and setBalance and hideInfo
     * run last because they use dialer_balance and both rows. Act.user_balance must already hold a
     * parsable number, or setBalance throws and construction fails.
     */
    public DialerView(Bridano Act)
    {
        super(Act);

        this.activity = Act;

        this.tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);

        this.setOrientation(LinearLayout.VERTICAL);

        // Added before the panel, so it sits at the top of the vertical stack.
        dialer_title = new TitleBar(activity,"Bridano " + Device.VERSION + " -- Phone dialer",AbsoluteLayout.LayoutParams.FILL_PARENT,32, "titlebar_bg_white", "bridano24", null);
        dialer_title.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
        dialer_title.show();
        this.addView(dialer_title);

        // Inflated without a parent; its views can still be looked up now, and are attached when
        // addView runs at the end of the constructor.
        dialer_panel = View.inflate(activity, R.layout.dialer_panel, null);

        dialer_row_input = (LinearLayout)dialer_panel.findViewById(R.id.dialer_row_input);
        dialer_input     = (EditText)    dialer_panel.findViewById(R.id.dialer_input);

        dialer_input.setHint(" ");
        dialer_input.setTextSize(24);
        dialer_input.setMaxLines(1);
        dialer_input.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        dialer_input.setPadding(10,0,10,0);

        Button dialer_backspace = (Button)  dialer_panel.findViewById(R.id.dialer_backspace);
        dialer_backspace.setTextSize(24);
        dialer_backspace.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Click deletes the last character; the touch listener only plays a tone and returns
        // false, so the click still reaches this listener.
        dialer_backspace.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { del(); } });
        dialer_backspace.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });

        dialer_row_info_scroll        = (ScrollView)     dialer_panel.findViewById(R.id.dialer_row_info_scroll);
        dialer_row_info               = (LinearLayout)   dialer_panel.findViewById(R.id.dialer_row_info);
        dialer_row_info.setLayoutParams(new LinearLayout.LayoutParams(Device.SCREEN_WIDTH, 59));
        dialer_info                   = (TextView)       dialer_panel.findViewById(R.id.dialer_info);
        dialer_info.setTextColor(Color.BLACK);
        dialer_info.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        Button dialer_call = (Button)  dialer_panel.findViewById(R.id.dialer_call);
        dialer_call.setTextSize(24);
        dialer_call.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Three outcomes chosen from activity state: in a call with a pending incoming session id,
        // it accepts that call; in a call with no pending id, it toggles the speaker; otherwise it
        // dials the typed number. Nothing is sent when the socket is null.
        dialer_call.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {
            if (activity.IN_CALL) {
                if (activity.incoming_call_session_id.length() > 0 ) {
                    if (activity.xmpp_service_socket != null) {
                        activity.xmpp_service_socket.Write("<accept_call id='" + activity.incoming_call_session_id + "'/>");
                    }
                } else {
                    /* No incoming call pending but we are on a call: toggle the speaker */
                    if (activity.xmpp_service_socket != null) {
                        activity.xmpp_service_socket.Write("<toggle_speaker/>");
                    }
                }
            } else {
                // Spaces are removed first, so input made only of spaces counts as empty and sends
                // nothing.
                String number = dialer_input.getText().toString().replaceAll("\\ ","");
                if (number.length() > 0) {
                    /* escape typed text before placing it into the XML attribute */
                    number = number.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
                    // The callable JID has the form number@TELNOBEX_DOMAIN/TelnoBex; for example,
                    // typed 555 becomes 555@ followed by that domain and /TelnoBex.
                    String callable_jid = number + "@" + XMPPService.TELNOBEX_DOMAIN + "/TelnoBex";
                    if (activity.xmpp_service_socket != null) {
                        activity.xmpp_service_socket.Write("<call jid='" + callable_jid + "'/>");
                    }
                }
            }
        } });

        // Returning true consumes the long press, so releasing after a long hold fires no click
        // and places no call.
        dialer_call.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Ringtone sounds only while the button is held; returning false lets click and long-click
        // handling run as usual.
        dialer_call.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tone.stopTone();
                }

                return false;
            }
        });

        dialer_balance = (Button)   dialer_panel.findViewById(R.id.dialer_balance);
        dialer_balance.setTextSize(24);
        dialer_balance.setTextColor(0xff151473);
        dialer_balance.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Opens user_homepage in whatever app handles the URL; any failure, such as a null URL or
        // no app to handle it, is swallowed, so the tap does nothing.
        dialer_balance.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {
            try {
                Uri         url = Uri.parse(activity.user_homepage);
                Intent      intent = new Intent(Intent.ACTION_VIEW, url);

                activity.startActivity(intent);
            } catch (Throwable err) {
            }

        } });

        Button dialer_end = (Button)  dialer_panel.findViewById(R.id.dialer_end);

        dialer_end.setTextSize(24);
        dialer_end.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Sends a reject for active_call_session_id only while IN_CALL; outside a call a short tap
        // does nothing.
        dialer_end.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {
            if (activity.IN_CALL) {
                if (activity.xmpp_service_socket != null) {
                    activity.xmpp_service_socket.Write("<reject_call id='" + activity.active_call_session_id + "'/>");
                }
            }
        } });

        // Long press clears the whole number; returning true stops the short-tap handler from also
        // firing.
        dialer_end.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v) {
                clear();

                return true;
            }
        });

        dialer_end.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_SUP_BUSY); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });

        // The keys below share one pattern: click appends the key's character via add, and a touch
        // listener plays the matching DTMF tone while held and returns false so the click still
        // fires.
        dialer_dialpad   = (LinearLayout)   dialer_panel.findViewById(R.id.dialer_keypad);

        Button btn_0 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_0);
        btn_0.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("0"); } });
        // Long press on 0 adds + instead; returning true suppresses the click, so only + is added,
        // not +0.
        btn_0.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) { add("+");  return true; }
        });
        btn_0.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_0); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_1 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_1);
        btn_1.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("1"); } });
        btn_1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_1); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_2 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_2);
        btn_2.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("2"); } });
        btn_2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_2); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_3 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_3);
        btn_3.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("3"); } });
        btn_3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_3); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_4 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_4);
        btn_4.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("4"); } });
        btn_4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_4); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_5 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_5);
        btn_5.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("5"); } });
        btn_5.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_5); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_6 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_6);
        btn_6.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("6"); } });
        btn_6.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_6); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_7 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_7);
        btn_7.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("7"); } });
        btn_7.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_7); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_8 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_8);
        btn_8.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("8"); } });
        btn_8.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_8); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_9 = (Button)  dialer_panel.findViewById(R.id.dialer_btn_9);
        btn_9.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("9"); } });
        btn_9.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_9); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_s = (Button)  dialer_panel.findViewById(R.id.dialer_btn_asterix);
        btn_s.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("*"); } });
        btn_s.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_S); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });
        Button btn_p = (Button)  dialer_panel.findViewById(R.id.dialer_btn_pound);
        btn_p.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { add("#"); } });
        btn_p.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) { if (event.getAction() == MotionEvent.ACTION_DOWN) { tone.startTone(ToneGenerator.TONE_DTMF_P); } if (event.getAction() == MotionEvent.ACTION_UP) { tone.stopTone(); }  return false;
            }
        });

        // Attached only after every lookup and listener is in place.
        this.addView(dialer_panel);

        // Runs after dialer_balance is assigned; a null or non-numeric user_balance throws here.
        this.setBalance(activity.user_balance);

        // Starts in input mode: the number row is visible and the info log is hidden.
        this.hideInfo();
    }


    /**
     * Re-reads Device values on each call, so calling it again after a size change updates both
     * the title bar and the keypad. Below 480 the keypad is GONE and frees its space; at 480 or
     * more it is VISIBLE.
     */
    public void refresh()
    {
        dialer_title.refresh();

        if (Device.SCREEN_HEIGHT < 480) {
            dialer_dialpad.setVisibility(GONE);
        } else {
            dialer_dialpad.setVisibility(VISIBLE);
        }
    }

    /**
     * Only empties the typed number; the status log is untouched.
     */
    public void clear()
    {
        dialer_input.setText("");
    }

    /**
     * Removes one trailing character, for example 123 becomes 12; on empty input it does nothing.
     */
    public void del()
    {
        String number = dialer_input.getText().toString();

        if (number.length() > 0) {
            number = number.substring(0,number.length() -1);
            dialer_input.setText(number);
        }
    }

    /**
     * During a call with a non-empty peer JID, Digit is sent to that peer and the field is left
     * unchanged; otherwise Digit is appended to the typed number.
     */
    public void add(String Digit)
    {
        if (activity.IN_CALL && activity.active_call_fulljid.length() > 0)
        {
            if (activity.xmpp_service_socket != null)
            {
                // Digit goes as-is inside the body element; the callers in this class pass only a
                // single digit, *, # or +.
                activity.xmpp_service_socket.Write("<telnobex to='"+activity.active_call_fulljid+"' xmlns='http://www.voip-gateway.example/session'><body>" + Digit + "</body></telnobex>");
            }

            // Returning here means in-call digits never reach the number field.
            return;
        }

        String number = dialer_input.getText().toString();
        int numberlen = number.length();

        // Caps the typed number at 18 characters: at length 17 one more character fits, at 18 the
        // key is ignored.
        if (numberlen < 18) {
            number = number + Digit;

            dialer_input.setText(number);
        }
    }

    /**
     * Parses B as a float and shows it with two decimals, e.g. 3.456 becomes 3.46 and 5 becomes
     * 5.00. The format uses the default locale, so the separator may be a comma. Null or
     * non-numeric B throws.
     */
    public void setBalance(String B) {
        float balance = Float.parseFloat(B);
        String b = String.format("%.2f", balance);

        dialer_balance.setText("     " + b);
    }

    public void showInfo()
    {
        // Fades the info row in over one second while the input row is removed at once.
        anim1 = createAnimationAlphaON();

        dialer_row_info.setAnimation(anim1);
        dialer_row_info.startAnimation(anim1);

        dialer_row_info.setVisibility(View.VISIBLE);
        dialer_row_input.setVisibility(View.GONE);
    }

    public void hideInfo()
    {
        // Mirror of showInfo: fades the input row in and removes the info row.
        anim1 = createAnimationAlphaON();

        dialer_row_input.setAnimation(anim1);
        dialer_row_input.startAnimation(anim1);

        dialer_row_input.setVisibility(View.VISIBLE);
        dialer_row_info.setVisibility(View.GONE);
    }

    /**
     * Alpha goes from 0 to 1 over 1000 ms with ease-in and ease-out, played once.
     */
    private Animation createAnimationAlphaON()
    {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setRepeatMode(Animation.REVERSE);

        anim.setRepeatCount(0);
        anim.setDuration(1000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        return anim;
    }

    /**
     * Counterpart of createAnimationAlphaON, going from 1 to 0 with the same timing.
     */
    private Animation createAnimationAlphaOFF()
    {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setRepeatMode(Animation.REVERSE);

        anim.setRepeatCount(0);
        anim.setDuration(1000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        return anim;
    }

    /**
     * Switches to the info row first, then appends. Each event method builds text + newline +
     * message, so when the log is empty its first line is blank.
     */
    public void incomingCall(RosterItem c)
    {
        this.showInfo();

        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Incoming call from: " + c.GetDisplay());

        // 10000 is just a large offset: ScrollView clamps it to the bottom of its content, so the
        // newest line comes into view.
        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    /**
     * Leaves row visibility alone, so the line is seen only if an earlier call already showed the
     * info row.
     */
    public void incomingCallAccepted(RosterItem c)
    {
        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Establishing connection to: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    /**
     * Same steps as incomingCallAccepted, with the talking message.
     */
    public void incomingCallEstablished(RosterItem c)
    {
        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Talking to: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    /**
     * Same steps as incomingCall, for a call placed from this side.
     */
    public void outgoingCall(RosterItem c)
    {
        this.showInfo();

        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Calling to: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    /**
     * Like incomingCallAccepted, it relies on outgoingCall having shown the info row.
     */
    public void outgoingCallAccepted(RosterItem c)
    {
        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Establishing connection to: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    public void outgoingCallEstablished(RosterItem c)
    {
        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Talking to: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);
    }

    /**
     * Appends the final line, then returns to the input row. The log text is kept and appears
     * again on the next showInfo.
     */
    public void releasedCall(RosterItem c)
    {
        String info = dialer_info.getText().toString() + "\n";

        dialer_info.setText(info + "Call terminated with: " + c.GetDisplay());

        dialer_row_info_scroll.smoothScrollTo(0,10000);

        this.hideInfo();
    }
}
