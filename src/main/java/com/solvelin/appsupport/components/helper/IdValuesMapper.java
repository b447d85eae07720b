package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.NotTranslatableWords;
import com.solvelin.appsupport.helper.BaseResources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the app's string resource names and their English values, and orders them by value.
 */
public class IdValuesMapper {

    public String[][] allStringsMatrixSorted;

    public String[][] idValuesMapper;

    public ArrayList<String> allStringsArray = new ArrayList<String>();

    Context context;

    String configLangCode;

    /**
     * The constructor leaves the app locale set to English. It is restored only when
     * redoLanguageConfig() is called.
     */
    public IdValuesMapper(Context c){
        context = c;
        doLanguageConfig();
        ArrayList<String> allStrings = getAllStringNamesFromApp();
        if(allStrings != null){
            sortAllStringsArray(allStrings);
        }
    }

    /**
     * The current language is saved before it is overwritten. A second call would save "en" and
     * lose the original language.
     */
    public void doLanguageConfig() {
        Resources res = context.getResources();

        //Change locale settings in the app temporary to English ("en"):
        //Saving current used locale:
        configLangCode = Languages.getCurrentLanguage(context);

        //Temporary locale:
        Languages.setCurrentLanguage(context, "en");

        //Updating the config:
        android.content.res.Configuration conf = res.getConfiguration();
        // Reapplies the configuration so the resources resolve in the newly set language.
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public void redoLanguageConfig() {
        //Setting the locale back to previous settings:
        Languages.setCurrentLanguage(context, configLangCode);

        //Updating config:
        Resources res = context.getResources();
        android.content.res.Configuration conf = res.getConfiguration();
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public ArrayList<String> getAllStringNamesFromApp() {
        Class<?> res = null;
        try {
            // Returns null when the generated R$string class cannot be loaded. The constructor
            // then skips sorting.
            res = Class.forName(context.getPackageName() + ".R$string");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        String fieldName;
        Field[] stringFields = res.getFields();
        for (int i = 0; i < stringFields.length; i++) {
            fieldName = stringFields[i].getName();
            if("$change".equals(fieldName)) continue; // Instant Run field, not a string resource
            if(fieldName.startsWith("nt_")) continue; // allow marking some strings not to translate
            if(new NotTranslatableWords().dontTranslateArr.contains(fieldName)) continue; // skip listed non-translatable words
            allStringsArray.add(fieldName);
        }
        return allStringsArray;
    }

    public String[][] sortAllStringsArray(@NonNull ArrayList<String> allStrings){
        if(allStrings == null)
            throw new NullPointerException("invalid allStringsArray="+allStrings);

        // Each row holds [resource id as text, string value].
        allStringsMatrixSorted = new String[allStrings.size()][2];

        idValuesMapper = new String[allStrings.size()][2];

        int i;

        for (i = 0; i < allStrings.size(); i++) {
            int id = context.getResources().getIdentifier(allStrings.get(i), "string", context.getPackageName());

            String value = BaseResources.getOriginalString(context, id);


            allStringsMatrixSorted[i][0] = String.valueOf(id);
            allStringsMatrixSorted[i][1] = value;

            // idValuesMapper keeps the field order. allStringsMatrixSorted gets the same rows and
            // is then reordered.
            idValuesMapper[i][0] = String.valueOf(id);
            idValuesMapper[i][1] = value;
        }

        Arrays.sort(allStringsMatrixSorted, new Comparator<String[]>() {
            @Override
            public int compare(String[] s1, String[] s2) {
                String s1Name = s1[1];
                String s2Name = s2[1];
                //empty strings and strings starting with a non-letter are ordered apart from those starting with a letter
                Boolean s1SpChar = s1Name.isEmpty() || s1Name.charAt(0) < 'A' || ((s1Name.charAt(0) < 'a' && s1Name.charAt(0) > 'Z') || (s1Name.charAt(0) > 'z'));
                Boolean s2SpChar = s2Name.isEmpty() || s2Name.charAt(0) < 'A' || ((s2Name.charAt(0) < 'a' && s2Name.charAt(0) > 'Z') || (s2Name.charAt(0) > 'z'));
                // Values starting with a letter sort before the others. For example, "z…" against
                // "1…" gives -1, so "z…" comes first.
                int compResult = s1SpChar.compareTo(s2SpChar);
                if(compResult < 0){
                    return compResult;
                }
                else if(compResult > 0){
                    return compResult;
                }
                //if there are no special characters to treat in here, just compare the strings.
                return s1Name.compareToIgnoreCase(s2Name);
            }
        });

        // Rewrites the caller's list in place, so it holds the resource names in sorted-value
        // order.
        for (i = 0; i < allStrings.size(); i++) {
            allStrings.set(i, context.getResources().getResourceEntryName(Integer.parseInt(allStringsMatrixSorted[i][0])));
        }

        return allStringsMatrixSorted;
    }
}
