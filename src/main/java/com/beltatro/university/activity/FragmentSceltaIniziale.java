/*
 * Offers the first login choice and passes it to the host, which must be an ActivityLoginAll or
 * the casts fail. The first button asks for the "Docente" form, the second asks for the "Studente"
 * form, and the third returns as a guest.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltatro.university.R;

public class FragmentSceltaIniziale extends Fragment {
  
	  @Override  
	  public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	   
	  } 
	  @Override  
	  public View onCreateView(LayoutInflater inflater,ViewGroup container,  
	      Bundle savedInstanceState) {  

		  View view=inflater.inflate(R.layout.fragment_scelta_iniziale,  
			        container, false); 
		  final Button button = (Button) view.findViewById(R.id.button1);
		  boolean ospite_only=getResources().getBoolean(R.bool.ospite_only);
		  // The first button is hidden when the ospite_only boolean resource is true.
		  if(ospite_only)button.setVisibility(View.GONE);
          button.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  ((ActivityLoginAll) FragmentSceltaIniziale.this.getActivity()).changeFragment("Docente");
              }
          });
          final Button button2 = (Button) view.findViewById(R.id.button2);
		  boolean esse3_assente=getResources().getString(R.string.esse3_url).equals("")?true:false;
		  // The student button is hidden when the esse3_url string resource is empty.
		  if(esse3_assente)button2.setVisibility(View.GONE);
          button2.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  ((ActivityLoginAll) FragmentSceltaIniziale.this.getActivity()).changeFragment("Studente");
              }
          });
          final Button button3 = (Button) view.findViewById(R.id.button3);
          
          // No resource hides this button, so the guest path is always available.
          button3.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  ((ActivityLoginAll) FragmentSceltaIniziale.this.getActivity()).returnOspite();
              }
          });
		return view;


	  }   
}
