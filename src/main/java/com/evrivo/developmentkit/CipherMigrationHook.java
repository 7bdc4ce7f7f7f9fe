/*
 * Opens an existing SQLCipher database file once with a derived raw key and runs the cipher
 * migration, recording completion in shared preferences so later opens skip it. The same stateless
 * class also serves as a Firebase task continuation, a data-transport transformer, a
 * text-direction scanner and a CardView padding helper. Each of these entry points works on its
 * own arguments plus static state elsewhere, so no call order is needed between them.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.cardview.widget.CardView;
import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.google.android.datatransport.Transformer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.reporting.MessagingClientEventExtension;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import androidx.core.text.TextDirectionHelper;
import androidx.cardview.widget.CardBackgroundDrawable;
import androidx.cardview.widget.CardCornerHelper;

public final class CipherMigrationHook implements SQLiteDatabaseHook, Continuation, Transformer, TextDirectionHelper, SuccessContinuation {
    /**
     * The class has no instance fields, so these four instances behave identically and any of them
     * can be passed wherever one is expected.
     */
    public static final CipherMigrationHook INSTANCE = new CipherMigrationHook();
    public static final CipherMigrationHook INSTANCE_B = new CipherMigrationHook();
    public static final CipherMigrationHook INSTANCE_C = new CipherMigrationHook();
    public static final CipherMigrationHook INSTANCE_D = new CipherMigrationHook();

    CipherMigrationHook() {
    }

    /**
     * The arguments are ignored, so this builds the same stateless object as the no-argument
     * constructor.
     */
    public CipherMigrationHook(long firstValue, long secondValue, boolean flag) {
    }

    @Override
    public final Task then(Object object) {
        Bundle bundle = (Bundle) object;
        boolean hasMessenger = bundle != null && bundle.containsKey("google.messenger");
        return hasMessenger ? Tasks.forResult(null) : Tasks.forResult(bundle);
    }

    @Override
    public final Object then(Task task) {
        Object ignored = FcmBroadcastProcessor.c;
        return -1;
    }

    @Override
    public final int isRtlText(CharSequence charSequence, int start, int count) {
        int end = count + start;
        int foundLtr = 0;
        while (true) {
            int state = 2;
            if (start >= end) {
                break;
            }
            byte directionality = Character.getDirectionality(charSequence.charAt(start));
            TextDirectionHeuristicCompat heuristic = TextDirectionHeuristicsCompat.LTR;
            if (directionality != 0) {
                if (directionality == 1 || directionality == 2) {
                    state = 0;
                }
            } else {
                state = 1;
            }
            if (state == 0) {
                return 0;
            }
            if (state == 1) {
                foundLtr = 1;
            }
            start++;
        }
        if (foundLtr != 0) {
            return 1;
        }
        return 2;
    }

    @Override
    public final Object apply(Object object) {
        // Any object that is not a MessagingClientEventExtension makes this cast throw
        // ClassCastException.
        return ((MessagingClientEventExtension) object).toByteArray();
    }

    /**
     * The elevation is stored in the drawable's radius field, and the drawable is rebuilt and
     * redrawn only when that value or either CardView flag differs from what it holds; padding is
     * recomputed on every call.
     */
    public final void setCardElevation(CardViewHolder cardViewHolder, float elevation) {
        CardBackgroundDrawable drawable = (CardBackgroundDrawable) cardViewHolder.background;
        boolean useCompatPadding = ((CardView) cardViewHolder.cardView).getUseCompatPadding();
        boolean preventCornerOverlap = ((CardView) cardViewHolder.cardView).getPreventCornerOverlap();
        if (elevation != drawable.radius || drawable.useCompatPadding != useCompatPadding || drawable.preventCornerOverlap != preventCornerOverlap) {
            drawable.radius = elevation;
            drawable.useCompatPadding = useCompatPadding;
            drawable.preventCornerOverlap = preventCornerOverlap;
            // Bounds are recomputed before invalidateSelf so the redraw uses the new radius and
            // flags.
            drawable.updateBounds(null);
            drawable.invalidateSelf();
        }
        this.updatePadding(cardViewHolder);
    }

    public final void updatePadding(CardViewHolder cardViewHolder) {
        // Without compat padding, the padding is reset to zero on all four sides and the shadow
        // values are not read.
        if (!((CardView) cardViewHolder.cardView).getUseCompatPadding()) {
            cardViewHolder.setPadding(0, 0, 0, 0);
            return;
        }
        CardBackgroundDrawable drawable = (CardBackgroundDrawable) cardViewHolder.background;
        float radius = drawable.radius;
        float shadowSize = drawable.shadowSize;
        float horizontalPadding;
        if (((CardView) cardViewHolder.cardView).getPreventCornerOverlap()) {
            // When corner overlap is prevented, the horizontal inset grows by (1 - COS45) times
            // shadowSize on top of the radius; otherwise it is the radius alone.
            horizontalPadding = (float) ((double) radius + (1.0 - CardCornerHelper.COS45) * (double) shadowSize);
        } else {
            int shadowPadding = CardCornerHelper.shadowPadding;
            horizontalPadding = radius;
        }
        // Rounding up with ceil keeps the integer padding at least as large as the computed float,
        // so 6.1 becomes 7 rather than 6.
        int horizontal = (int) Math.ceil(horizontalPadding);
        int vertical = (int) Math.ceil(CardCornerHelper.calculatePadding(radius, shadowSize, ((CardView) cardViewHolder.cardView).getPreventCornerOverlap()));
        cardViewHolder.setPadding(horizontal, vertical, horizontal, vertical);
    }

    @Override
    public final void postKey(SQLiteDatabase database) {
        // Returns early when the database file does not exist yet, since a file created fresh
        // needs no migration.
        Context context = CardDatabase.context;
        if (!context.getDatabasePath(CardDatabase.databaseName).exists()) return;
        // The done flag is read under a null key in the AppUtils.prefsName file, the same key that
        // is set to true once migration finishes.
        if (context.getSharedPreferences(AppUtils.prefsName, 0).getBoolean(null, false)) return;
        SecretKeyDeriver keyDeriver = new SecretKeyDeriver(CardDatabase.context);
        byte[] keyBytes = (byte[]) keyDeriver.deriveKey().clone();
        Util.wipe(keyDeriver.key);
        keyDeriver.key = null;
        database.query("PRAGMA key = '" + Util.toHex(keyBytes) + "';");
        database.query("PRAGMA cipher_migrate;");
        // apply() writes asynchronously, so if the process ends before the write lands, the
        // migration runs again on the next open.
        SharedPreferences.Editor editor = CardDatabase.context.getSharedPreferences(AppUtils.prefsName, 0).edit();
        editor.putBoolean(null, true);
        editor.apply();
    }

    @Override
    public final void preKey(SQLiteDatabase database) {
    }
}
