/*
 * Shows a scrollable grid of flag images and stores the tapped flag's code as the player's country
 * preference. The constructor fills countryList first. It then builds an image for each code from
 * "png/flag/" plus the code, adds each image to a table with a row break after every sixth flag,
 * and wraps the table in a scroll pane. A click plays the click sound, writes that list entry to
 * the preferences and fades the box out.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

public class CountryFlagBox extends GenericBox {


    /**
     * Display order of the flags. Each entry is both the image path suffix and the exact value
     * saved as the country.
     */
    private LinkedList<String> countryList;

    public CountryFlagBox() {
        super(Box.COUNTRY_FLAG);
        initEmptyBox(1200);
        addBackgroundFadeOutAndDimmer();

        countryList = new LinkedList<>();
        // Must run before the loop below, which reads the list's size and entries.
        initCountryList();

        Table flagTable = new Table();
        for (int i=0; i< countryList.size(); i++) {
            // Final copy of the loop index, so the click listener can capture it and look up its
            // own code when clicked.
            final int fIndex = i;
            Image flagImage = addImage("png/flag/" + countryList.get(i));
            flagImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    playClick();
                    // The code is saved exactly as listed, so the stored preference is the same
                    // string used in the image path.
                    GameManager.getI().getPref().setCountry(countryList.get(fIndex));
                    // Fading out right after saving closes the picker with a single tap.
                    fadeOut();
                }
            });
            // Each cell is 1.8 times the image's own size, with 15 of padding on every side.
            flagTable.add(flagImage).width(flagImage.getWidth()*1.8f).height(flagImage.getHeight()*1.8f).pad(15);
            // Breaks the row after indices 5, 11, 17 and so on, giving six flags per row; the 251
            // codes here make 41 full rows and a last row of five.
            if ((i+1)%6 == 0) {
                flagTable.row();
            }
        }
        // The scroll pane takes the box's full width and 150 less than its height, and is centred
        // in the box.
        setPositionCenter(addScrollPane(flagTable, BBAssetManager.BOX_NONE, getWidth(), getHeight()-150));
    }

    /**
     * Appends the codes in display order. Any code added here needs a matching image under
     * png/flag/, and a duplicate code would show as two flags.
     */
    private void initCountryList() {
        // Index 0, so this flag fills the top-left cell of the grid.
        countryList.add("wd");
        countryList.add("ad");
        countryList.add("ae");
        countryList.add("af");
        countryList.add("ag");
        countryList.add("ai");
        // Index 6: the break after index 5 makes this flag the first one in the second row.
        countryList.add("al");
        countryList.add("am");
        countryList.add("an");
        countryList.add("ao");
        countryList.add("aq");
        countryList.add("ar");
        countryList.add("as");
        countryList.add("at");
        countryList.add("au");
        countryList.add("aw");
        countryList.add("ax");
        countryList.add("az");
        countryList.add("ba");
        countryList.add("bb");
        countryList.add("bd");
        countryList.add("be");
        countryList.add("bf");
        countryList.add("bg");
        countryList.add("bh");
        countryList.add("bi");
        countryList.add("bj");
        countryList.add("bl");
        countryList.add("bm");
        countryList.add("bn");
        countryList.add("bo");
        countryList.add("bq");
        countryList.add("br");
        countryList.add("bs");
        countryList.add("bt");
        countryList.add("bv");
        countryList.add("bw");
        countryList.add("by");
        countryList.add("bz");
        countryList.add("ca");
        countryList.add("cc");
        countryList.add("cd");
        countryList.add("cf");
        countryList.add("cg");
        countryList.add("ch");
        countryList.add("ci");
        countryList.add("ck");
        countryList.add("cl");
        countryList.add("cm");
        countryList.add("cn");
        countryList.add("co");
        countryList.add("cr");
        countryList.add("cu");
        countryList.add("cv");
        countryList.add("cw");
        countryList.add("cx");
        countryList.add("cy");
        countryList.add("cz");
        countryList.add("de");
        countryList.add("dj");
        countryList.add("dk");
        countryList.add("dm");
        countryList.add("do");
        countryList.add("dz");
        countryList.add("ec");
        countryList.add("ee");
        countryList.add("eg");
        countryList.add("eh");
        countryList.add("er");
        countryList.add("es");
        countryList.add("et");
        countryList.add("fi");
        // Index 72, a multiple of six, so this flag begins the thirteenth row.
        countryList.add("fj");
        countryList.add("fk");
        countryList.add("fm");
        countryList.add("fo");
        countryList.add("fr");
        countryList.add("ga");
        countryList.add("gb");
        countryList.add("gd");
        countryList.add("ge");
        countryList.add("gf");
        countryList.add("gg");
        countryList.add("gh");
        countryList.add("gi");
        countryList.add("gl");
        countryList.add("gm");
        countryList.add("gn");
        countryList.add("gp");
        countryList.add("gq");
        countryList.add("gr");
        countryList.add("gs");
        countryList.add("gt");
        countryList.add("gu");
        countryList.add("gw");
        countryList.add("gy");
        countryList.add("hk");
        countryList.add("hm");
        countryList.add("hn");
        countryList.add("hr");
        countryList.add("ht");
        countryList.add("hu");
        countryList.add("id");
        countryList.add("ie");
        countryList.add("il");
        countryList.add("im");
        countryList.add("in");
        countryList.add("io");
        countryList.add("iq");
        countryList.add("ir");
        countryList.add("is");
        countryList.add("it");
        countryList.add("je");
        countryList.add("jm");
        countryList.add("jo");
        countryList.add("jp");
        countryList.add("ke");
        countryList.add("kg");
        countryList.add("kh");
        countryList.add("ki");
        countryList.add("km");
        countryList.add("kn");
        countryList.add("kp");
        countryList.add("kr");
        countryList.add("kw");
        countryList.add("ky");
        countryList.add("kz");
        countryList.add("la");
        countryList.add("lb");
        countryList.add("lc");
        countryList.add("li");
        countryList.add("lk");
        countryList.add("lr");
        countryList.add("ls");
        countryList.add("lt");
        countryList.add("lu");
        countryList.add("lv");
        countryList.add("ly");
        countryList.add("ma");
        countryList.add("mc");
        countryList.add("md");
        countryList.add("me");
        countryList.add("mf");
        countryList.add("mg");
        countryList.add("mh");
        countryList.add("mk");
        countryList.add("ml");
        countryList.add("mm");
        countryList.add("mn");
        countryList.add("mo");
        countryList.add("mp");
        countryList.add("mq");
        countryList.add("mr");
        countryList.add("ms");
        countryList.add("mt");
        countryList.add("mu");
        // Index 156 begins the twenty-seventh row.
        countryList.add("mv");
        countryList.add("mw");
        countryList.add("mx");
        countryList.add("my");
        countryList.add("mz");
        countryList.add("na");
        countryList.add("nc");
        countryList.add("ne");
        countryList.add("nf");
        countryList.add("ng");
        countryList.add("ni");
        countryList.add("nl");
        countryList.add("no");
        countryList.add("np");
        countryList.add("nr");
        countryList.add("nu");
        countryList.add("nz");
        countryList.add("om");
        countryList.add("pa");
        countryList.add("pe");
        countryList.add("pf");
        countryList.add("pg");
        countryList.add("ph");
        countryList.add("pk");
        countryList.add("pl");
        countryList.add("pm");
        countryList.add("pn");
        countryList.add("pr");
        countryList.add("ps");
        countryList.add("pt");
        countryList.add("pw");
        countryList.add("py");
        countryList.add("qa");
        countryList.add("re");
        countryList.add("ro");
        countryList.add("rs");
        countryList.add("ru");
        countryList.add("rw");
        countryList.add("sa");
        countryList.add("sb");
        countryList.add("sc");
        countryList.add("sd");
        countryList.add("se");
        countryList.add("sg");
        countryList.add("sh");
        countryList.add("si");
        countryList.add("sj");
        countryList.add("sk");
        countryList.add("sl");
        countryList.add("sm");
        countryList.add("sn");
        countryList.add("so");
        countryList.add("sr");
        countryList.add("ss");
        countryList.add("st");
        countryList.add("sv");
        countryList.add("sx");
        countryList.add("sy");
        countryList.add("sz");
        countryList.add("tc");
        countryList.add("td");
        countryList.add("tf");
        countryList.add("tg");
        countryList.add("th");
        countryList.add("tj");
        countryList.add("tk");
        countryList.add("tl");
        countryList.add("tm");
        countryList.add("tn");
        countryList.add("to");
        countryList.add("tr");
        countryList.add("tt");
        countryList.add("tv");
        countryList.add("tw");
        countryList.add("tz");
        countryList.add("ua");
        countryList.add("ug");
        countryList.add("us");
        countryList.add("uy");
        countryList.add("uz");
        countryList.add("va");
        countryList.add("vc");
        countryList.add("ve");
        countryList.add("vg");
        countryList.add("vi");
        countryList.add("vn");
        countryList.add("vu");
        countryList.add("wf");
        countryList.add("ws");
        countryList.add("xk");
        // Index 246 begins the last row. Only five codes follow from here, because 251 leaves five
        // over after 41 rows of six.
        countryList.add("ye");
        countryList.add("yt");
        countryList.add("za");
        countryList.add("zm");
        // Final code, filling the last cell of the grid; one more entry would complete the last
        // row at six.
        countryList.add("zw");
    }
}
