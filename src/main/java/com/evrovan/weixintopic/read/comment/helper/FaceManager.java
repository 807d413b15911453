/*
 * Loads emoticon definitions from the "face" asset and turns matching labels in text into inline
 * images. The first call to getFaces, getFaceRegex or replaceFaces reads the asset, decodes one
 * bitmap per known face name and builds a regex of all labels. The list and regex are static, so
 * they are built once and shared by every instance. replaceFaces finds each [/...] token in a
 * SpannableString and, in place, covers each token whose text equals a face label with an
 * ImageSpan.
 */
package com.evrovan.weixintopic.read.comment.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.evrovan.log.Logger;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.FileUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceManager {

    private Context context;

    public FaceManager(Context context) {
        this.context = context;
    }

    /**
     * Emoticon entries in asset order, followed by one delete entry; null until loadFaces runs.
     */
    private static List<FaceEntry> faces;
    /**
     * Alternation of every label in the asset, including labels whose name has no drawable.
     */
    private static String faceRegex;

    public List<FaceEntry> getFaces() {
        loadFaces();
        return faces;
    }

    public String getFaceRegex() {
        loadFaces();
        return faceRegex;
    }

    private void loadFaces() {
        if (faces == null) {
            faces = new ArrayList<FaceEntry>();
            try {
                // The asset holds one face per CRLF-separated line as "resourceName,label",
                // decoded as GBK.
                String facestr = FileUtils2.readToString(context.getResources().getAssets().open("face"), "gbk");
                String[] splits = facestr.split("\r\n");
                StringBuilder regBuilder = new StringBuilder("\\[/(");
                for (String line : splits) {
                    String[] face = line.split(",");
                    String faceRourcesName = face[0];
                    String faceLabel = face[1];
                    // Each label loses a leading "[/" and a trailing "]" before joining: labels
                    // "[/a]" and "[/b]" end up as \[/(a|b)\] after the closing steps below.
                    regBuilder.append(faceLabel.replaceAll("^\\[/|\\]$", "")).append("|");
                    Bitmap faceBitmap = loadFaceBitmap(faceRourcesName);
                    // Names with no matching drawable still add to the regex but get no entry.
                    if (faceBitmap != null) {
                        FaceEntry e = new FaceEntry(faceBitmap, faceRourcesName, faceLabel);
                        faces.add(e);
                    }
                }
                // The delete icon is appended as the last entry, with empty name and label; every
                // token replaceFaces finds is at least "[/]", so it never matches this entry.
                Bitmap delete = BitmapFactory.decodeResource(context.getResources(), R.drawable.comment_face_delete_ic);
                FaceEntry deleteEntry = new FaceEntry(delete, "", "");
                faces.add(deleteEntry);
                // Drops the trailing "|" left by the loop before closing the group.
                regBuilder.deleteCharAt(regBuilder.length() - 1);
                regBuilder.append(")\\]");
                faceRegex = regBuilder.toString();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One emoticon: its decoded bitmap, its resource name from the asset and the label text that
     * stands for it in comments.
     */
    public static class FaceEntry {
        public final String resourceName;
        public final String label;
        public Bitmap bitmap;

        public FaceEntry(Bitmap b, String resourceName, String label) {
            this.bitmap = b;
            this.resourceName = resourceName;
            this.label = label;
        }
    }

    /**
     * Maps the names face_01 to face_24, ignoring case, to their drawables and decodes them; any
     * other name returns null.
     */
    private Bitmap loadFaceBitmap(String name) {
        int resId = 0;
        if (name.equalsIgnoreCase("face_01")) {
            resId = R.drawable.face_01;
        } else if (name.equalsIgnoreCase("face_02")) {
            resId = R.drawable.face_02;
        } else if (name.equalsIgnoreCase("face_03")) {
            resId = R.drawable.face_03;
        } else if (name.equalsIgnoreCase("face_04")) {
            resId = R.drawable.face_04;
        } else if (name.equalsIgnoreCase("face_05")) {
            resId = R.drawable.face_05;
        } else if (name.equalsIgnoreCase("face_06")) {
            resId = R.drawable.face_06;
        } else if (name.equalsIgnoreCase("face_07")) {
            resId = R.drawable.face_07;
        } else if (name.equalsIgnoreCase("face_08")) {
            resId = R.drawable.face_08;
        } else if (name.equalsIgnoreCase("face_09")) {
            resId = R.drawable.face_09;
        } else if (name.equalsIgnoreCase("face_10")) {
            resId = R.drawable.face_10;
        } else if (name.equalsIgnoreCase("face_11")) {
            resId = R.drawable.face_11;
        } else if (name.equalsIgnoreCase("face_12")) {
            resId = R.drawable.face_12;
        } else if (name.equalsIgnoreCase("face_13")) {
            resId = R.drawable.face_13;
        } else if (name.equalsIgnoreCase("face_14")) {
            resId = R.drawable.face_14;
        } else if (name.equalsIgnoreCase("face_15")) {
            resId = R.drawable.face_15;
        } else if (name.equalsIgnoreCase("face_16")) {
            resId = R.drawable.face_16;
        } else if (name.equalsIgnoreCase("face_17")) {
            resId = R.drawable.face_17;
        } else if (name.equalsIgnoreCase("face_18")) {
            resId = R.drawable.face_18;
        } else if (name.equalsIgnoreCase("face_19")) {
            resId = R.drawable.face_19;
        } else if (name.equalsIgnoreCase("face_20")) {
            resId = R.drawable.face_20;
        } else if (name.equalsIgnoreCase("face_21")) {
            resId = R.drawable.face_21;
        } else if (name.equalsIgnoreCase("face_22")) {
            resId = R.drawable.face_22;
        } else if (name.equalsIgnoreCase("face_23")) {
            resId = R.drawable.face_23;
        } else if (name.equalsIgnoreCase("face_24")) {
            resId = R.drawable.face_24;
        }
        if (resId != 0) {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }
        return null;
    }

    public CharSequence replaceFaces(CharSequence source) {
        loadFaces();
        // Matches "[/" then the shortest run up to the first "]", ignoring case; the lookup in
        // findFace is case-sensitive, so only exact labels get an image.
        Pattern pattern = Pattern.compile("\\[\\/{1}.*?\\]", Pattern.CASE_INSENSITIVE);
        try {
            // Spans are set on the argument itself; input that is not a SpannableString fails the
            // cast, is logged, and comes back unchanged.
            SpannableString ss = (SpannableString) source;
            applyFaceSpans(context, ss, pattern);
        } catch (Exception e) {
            Logger.logError("dealExpression", e.getMessage());
        }
        return source;
    }

    private void applyFaceSpans(Context context, SpannableString spannableString, Pattern patten)
            throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String faceText = matcher.group();
            FaceEntry entry = findFace(faceText);
            if (entry != null) {
                Bitmap b = entry.bitmap;
                ImageSpan span = new ImageSpan(context, b);
                int start = matcher.start();
                int end = start + faceText.length();
                // INCLUSIVE_EXCLUSIVE lets text inserted at the token's start join the span, but
                // not text inserted after its end.
                spannableString.setSpan(span, matcher.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Linear search for the first entry whose label equals the argument exactly; returns null when
     * faces has not been loaded or no label matches.
     */
    public FaceEntry findFace(String faceLabel) {
        if (faces != null && faces.size() > 0) {
            for (FaceEntry entry : faces) {
                if (entry.label.equals(faceLabel)) {
                    return entry;
                }
            }
        }
        return null;
    }

}
