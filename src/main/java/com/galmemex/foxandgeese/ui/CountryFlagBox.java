package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.LinkedList;

/**
 * Scrollable grid of flag images. Clicking one stores its code as the player's country and closes
 * the box.
 */
public class CountryFlagBox extends GenericBox {


    private LinkedList<String> countyList;

    /**
     * The list must be filled before the loop below, which builds one image per entry.
     */
    public CountryFlagBox() {
        super(Box.COUNTRY_FLAG);
        initEmptyBox(1200);
        addBackgroundFadeOutAndDimmer();

        countyList = new LinkedList<>();
        initCountryList();

        Table flagTable = new Table();
        for (int i=0; i< countyList.size(); i++) {
            // The index is copied into a final local so each click listener keeps its own value.
            final int fIndex = i;
            // Each code names an image under png/flag/, so every entry in initCountryList needs a
            // matching asset.
            Image flagImage = addImage("png/flag/" + countyList.get(i));
            flagImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    playClick();
                    // The stored value is the code string itself, not the index, so reordering the
                    // list does not change saved choices.
                    GameManager.getI().getPref().setCountry(countyList.get(fIndex));
                    fadeOut();
                }
            });
            // Cells are drawn at 1.8 times the image size, with 15 padding on each side.
            flagTable.add(flagImage).width(flagImage.getWidth()*1.8f).height(flagImage.getHeight()*1.8f).pad(15);
            // A new row starts after every sixth flag. For example, indices 0–5 form the first row
            // and index 6 starts the second.
            if ((i+1)%6 == 0) {
                flagTable.row();
            }
        }
        // The scroll pane is 150 shorter than the box, so the grid scrolls rather than overflowing
        // it.
        setPositionCenter(addScrollPane(flagTable, BBAssetManager.BOX_NONE, getWidth(), getHeight()-150));
    }

    /**
     * Fixed display order of flag codes. "wd" is first, and the rest follow in alphabetical order.
     * Each code is also the stored country value.
     */
    private void initCountryList() {
        countyList.add("wd");
        countyList.add("ad");
        countyList.add("ae");
        countyList.add("af");
        countyList.add("ag");
        countyList.add("ai");
        countyList.add("al");
        countyList.add("am");
        countyList.add("an");
        countyList.add("ao");
        countyList.add("aq");
        countyList.add("ar");
        countyList.add("as");
        countyList.add("at");
        countyList.add("au");
        countyList.add("aw");
        countyList.add("ax");
        countyList.add("az");
        countyList.add("ba");
        countyList.add("bb");
        countyList.add("bd");
        countyList.add("be");
        countyList.add("bf");
        countyList.add("bg");
        countyList.add("bh");
        countyList.add("bi");
        countyList.add("bj");
        countyList.add("bl");
        countyList.add("bm");
        countyList.add("bn");
        countyList.add("bo");
        countyList.add("bq");
        countyList.add("br");
        countyList.add("bs");
        countyList.add("bt");
        countyList.add("bv");
        countyList.add("bw");
        countyList.add("by");
        countyList.add("bz");
        countyList.add("ca");
        countyList.add("cc");
        countyList.add("cd");
        countyList.add("cf");
        countyList.add("cg");
        countyList.add("ch");
        countyList.add("ci");
        countyList.add("ck");
        countyList.add("cl");
        countyList.add("cm");
        countyList.add("cn");
        countyList.add("co");
        countyList.add("cr");
        countyList.add("cu");
        countyList.add("cv");
        countyList.add("cw");
        countyList.add("cx");
        countyList.add("cy");
        countyList.add("cz");
        countyList.add("de");
        countyList.add("dj");
        countyList.add("dk");
        countyList.add("dm");
        countyList.add("do");
        countyList.add("dz");
        countyList.add("ec");
        countyList.add("ee");
        countyList.add("eg");
        countyList.add("eh");
        countyList.add("er");
        countyList.add("es");
        countyList.add("et");
        countyList.add("fi");
        countyList.add("fj");
        countyList.add("fk");
        countyList.add("fm");
        countyList.add("fo");
        countyList.add("fr");
        countyList.add("ga");
        countyList.add("gb");
        countyList.add("gd");
        countyList.add("ge");
        countyList.add("gf");
        countyList.add("gg");
        countyList.add("gh");
        countyList.add("gi");
        countyList.add("gl");
        countyList.add("gm");
        countyList.add("gn");
        countyList.add("gp");
        countyList.add("gq");
        countyList.add("gr");
        countyList.add("gs");
        countyList.add("gt");
        countyList.add("gu");
        countyList.add("gw");
        countyList.add("gy");
        countyList.add("hk");
        countyList.add("hm");
        countyList.add("hn");
        countyList.add("hr");
        countyList.add("ht");
        countyList.add("hu");
        countyList.add("id");
        countyList.add("ie");
        countyList.add("il");
        countyList.add("im");
        countyList.add("in");
        countyList.add("io");
        countyList.add("iq");
        countyList.add("ir");
        countyList.add("is");
        countyList.add("it");
        countyList.add("je");
        countyList.add("jm");
        countyList.add("jo");
        countyList.add("jp");
        countyList.add("ke");
        countyList.add("kg");
        countyList.add("kh");
        countyList.add("ki");
        countyList.add("km");
        countyList.add("kn");
        countyList.add("kp");
        countyList.add("kr");
        countyList.add("kw");
        countyList.add("ky");
        countyList.add("kz");
        countyList.add("la");
        countyList.add("lb");
        countyList.add("lc");
        countyList.add("li");
        countyList.add("lk");
        countyList.add("lr");
        countyList.add("ls");
        countyList.add("lt");
        countyList.add("lu");
        countyList.add("lv");
        countyList.add("ly");
        countyList.add("ma");
        countyList.add("mc");
        countyList.add("md");
        countyList.add("me");
        countyList.add("mf");
        countyList.add("mg");
        countyList.add("mh");
        countyList.add("mk");
        countyList.add("ml");
        countyList.add("mm");
        countyList.add("mn");
        countyList.add("mo");
        countyList.add("mp");
        countyList.add("mq");
        countyList.add("mr");
        countyList.add("ms");
        countyList.add("mt");
        countyList.add("mu");
        countyList.add("mv");
        countyList.add("mw");
        countyList.add("mx");
        countyList.add("my");
        countyList.add("mz");
        countyList.add("na");
        countyList.add("nc");
        countyList.add("ne");
        countyList.add("nf");
        countyList.add("ng");
        countyList.add("ni");
        countyList.add("nl");
        countyList.add("no");
        countyList.add("np");
        countyList.add("nr");
        countyList.add("nu");
        countyList.add("nz");
        countyList.add("om");
        countyList.add("pa");
        countyList.add("pe");
        countyList.add("pf");
        countyList.add("pg");
        countyList.add("ph");
        countyList.add("pk");
        countyList.add("pl");
        countyList.add("pm");
        countyList.add("pn");
        countyList.add("pr");
        countyList.add("ps");
        countyList.add("pt");
        countyList.add("pw");
        countyList.add("py");
        countyList.add("qa");
        countyList.add("re");
        countyList.add("ro");
        countyList.add("rs");
        countyList.add("ru");
        countyList.add("rw");
        countyList.add("sa");
        countyList.add("sb");
        countyList.add("sc");
        countyList.add("sd");
        countyList.add("se");
        countyList.add("sg");
        countyList.add("sh");
        countyList.add("si");
        countyList.add("sj");
        countyList.add("sk");
        countyList.add("sl");
        countyList.add("sm");
        countyList.add("sn");
        countyList.add("so");
        countyList.add("sr");
        countyList.add("ss");
        countyList.add("st");
        countyList.add("sv");
        countyList.add("sx");
        countyList.add("sy");
        countyList.add("sz");
        countyList.add("tc");
        countyList.add("td");
        countyList.add("tf");
        countyList.add("tg");
        countyList.add("th");
        countyList.add("tj");
        countyList.add("tk");
        countyList.add("tl");
        countyList.add("tm");
        countyList.add("tn");
        countyList.add("to");
        countyList.add("tr");
        countyList.add("tt");
        countyList.add("tv");
        countyList.add("tw");
        countyList.add("tz");
        countyList.add("ua");
        countyList.add("ug");
        countyList.add("us");
        countyList.add("uy");
        countyList.add("uz");
        countyList.add("va");
        countyList.add("vc");
        countyList.add("ve");
        countyList.add("vg");
        countyList.add("vi");
        countyList.add("vn");
        countyList.add("vu");
        countyList.add("wf");
        countyList.add("ws");
        countyList.add("xk");
        countyList.add("ye");
        countyList.add("yt");
        countyList.add("za");
        countyList.add("zm");
        countyList.add("zw");
    }
}
