/*
 * Logs a user in against a remote career service and turns the reply into the app's user, career
 * list and default student number. execute() strips institutional mail suffixes from the username
 * and sends an authenticated request. When the reply has a user object, it builds an
 * UtenteLoggato, picks a default career and saves it through Store and shared preferences. The
 * encoded credentials, the career list and a cleared failure flag are then placed in Common before
 * commit(). Any error sets Common.failed_login and returns false.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadLoginEsse3 extends ThreadDownload {

    private String username;
    private String password;
    private String url;

    public ThreadLoginEsse3(Context context,String url,String username, String password){
        super(context);
        this.username = username;
        this.password = password;
        this.url=url;
    }

    @Override
    public boolean execute() throws Exception{

        try {

            // Only the part before these suffixes is sent, so a username in address form and a
            // bare one log in the same way.
            username = username.replace("@studenti.uniss.it","");
            username = username.replace("@edu.unife.it","");
            username = username.replace("@unife.it","");
            JSONObject risposta = downloadJsonObjectWithAuthenticationObject(url, username, password);
            // Base64 of username:password, with NO_WRAP so no line break ends up in the stored
            // value.
            String credenziali = Base64.encodeToString((username+":"+password).getBytes(),Base64.NO_WRAP);
            // Cleared so that the first career in the loop is always taken as the default.
            Common.matricola = "";
            ArrayList<CarrieraEsse3> carriere = new ArrayList<>();
            if(risposta.has("user")) {
                JSONObject user = risposta.getJSONObject("user");
                String codiceFiscale = user.getString("codFis");
                UtenteLoggato ute = new UtenteLoggato();
                ute.setNome(user.getString("firstName"));
                ute.setCognome(user.getString("lastName"));
                ute.setCodiceFiscale(user.getString("codFis"));
                // The tax code serves as the student number until a career gives a non-empty one.
                ute.setMatricola(user.getString("codFis"));
                ute.credenziali = credenziali;
                ute.setHash();
                Store.storeUtente(ute, context);
                Common.utenteLoggato = ute;
                Common.active_directory = user.getString("grpDes");
                Common.nome_completo = user.getString("lastName")+" "+user.getString("firstName");
                if (user.has("trattiCarriera")) {
                    JSONArray trattiCarriera = user.getJSONArray("trattiCarriera");
                int numeroCarriere = trattiCarriera.length();
                    for (int i = 0; i < numeroCarriere; i++) {
                        JSONObject stud = trattiCarriera.getJSONObject(i);

                        // la prima carriera diventa quella di default
                        if (Common.matricola.equals("")) {
                            Common.matricola = stud.getString("matId");
                            ute.matID = Common.matricola;
                            String matricola = stud.getString("matricola");
                            // An empty career number falls back to the tax code. The chosen number
                            // is also written under Matricola in preferences, where the university
                            // download reads it.
                            if(matricola.equals("")) matricola=codiceFiscale;
                            ute.setMatricola(matricola);
                            Common.utenteLoggato = ute;
                            Common.active_directory = user.getString("grpDes");
                            SharedPreferences pref = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            Store.storeUtente(ute, context);
                            edit.putString("Matricola", matricola);
                            edit.apply();


                        }
                        // The label joins the course description with the career status in
                        // parentheses.
                        carriere.add(new CarrieraEsse3(stud.getString("cdsDes") + "(" + stud.getString("staStuDes") + ")", stud.getString("matId"),stud.getString("matricola")));
                        ute.carriere = carriere;
                        // Every active career overrides the earlier choice, so the last active one
                        // wins and the first career stays only when none is active. For example,
                        // [closed X, active Y, active Z] ends on Z.
                        if (stud.getString("staStuDes").equals("Attivo")) {
                            Common.matricola = stud.getString("matId");
                            ute.matID = Common.matricola;
                            String matricola = stud.getString("matricola");
                            if(matricola.equals("")) matricola=codiceFiscale;
                            ute.setMatricola(matricola);
                            Common.utenteLoggato = ute;
                            SharedPreferences pref = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("Matricola", matricola);
                            edit.apply();
                            Store.storeUtente(ute, context);
                        }

                    }
                }

                Common.utenteLoggato=ute;
                Store.storeUtente(ute, context);


            }


            // This is also reached when the reply has no user, leaving an empty career list and an
            // empty Common.matricola.
            Common.credenziali = credenziali;
            Common.failed_login = false;
            Common.carriere = carriere;
            commit();

            return true;

        } catch (JSONException e) {
            // A missing field in the reply lands here and is reported as a data error rather than
            // a connection error.
            manageException(new Exception(context.getString(R.string.erroreDati)));
            Common.failed_login = true;
            return false;
        }catch(Exception e){
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            Common.failed_login = true;
            return false;
        }
    }

    @Override
    int getCommitValue() {
        return 4;
    }

}
