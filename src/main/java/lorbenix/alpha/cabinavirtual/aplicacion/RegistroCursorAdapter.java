package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;
import lorbenix.alpha.cabinavirtual.modelo.Llamada;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of the recent calls: who or the number, date, duration and cost, and the row's actions
 * (call again, delete, add to favourites), handed to RegistroActivity.
 */
public class RegistroCursorAdapter extends ArrayAdapter<Llamada> {
    /**
     * Layout inflated for every new row.
     */
    private int layoutResourceId;
    /**
     * Needed both to inflate rows and to reach RegistroActivity; a context that is not that
     * activity fails the casts in getView.
     */
    private Context context;

    /**
     * The list is kept by reference, so RegistroActivity's static calls show after
     * notifyDataSetChanged.
     */
    public RegistroCursorAdapter(Context context, int layoutResourceId, ArrayList<Llamada> llamadas) {
        // The ArrayAdapter holds the given list, so it reads its items from there.
        super(context, layoutResourceId, llamadas);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflated only when there is no recycled row; attachToRoot is false because the
            // ListView adds the row itself.
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        }
        final Llamada llamada = getItem(position);
        // A call without a destinatario is shown, called and saved under its number.
        final Contacto contact = llamada.getDestinatario() != null ? llamada.getDestinatario()
                : new Contacto(llamada.getNumeroTel(), llamada.getNumeroTel(), Uri.EMPTY);
        // Cast once here so the three listeners share it.
        final RegistroActivity registro = (RegistroActivity) context;

        ((TextView) row.findViewById(R.id.nameNumViewList)).setText(contact.getNombre());
        ((TextView) row.findViewById(R.id.numViewList)).setText(llamada.getNumeroTel());
        ((TextView) row.findViewById(R.id.detailViewList)).setText(llamada.getFechaString() + "  "
                + llamada.getStringDuracion() + "  " + new DecimalFormat("#0.00").format(llamada.getCosteTotal()) + " €");

        // Listeners are set on every call, so a recycled row acts on its new call and not on the
        // one it showed before.
        row.findViewById(R.id.callRegistroButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registro.callFromRegistro(llamada.getNumeroTel(), contact);
            }
        });
        row.findViewById(R.id.deleteRegistroButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is the date string, a slash, then the number: a call to 612345678 gives
                // its date text followed by "/612345678".
                registro.clearRegistro(contact, llamada.getFechaString() + "/" + llamada.getNumeroTel());
            }
        });
        row.findViewById(R.id.favoriteRegistroButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registro.addFavorite(contact);
            }
        });
        // Cost uses "#0.00" with the default locale's symbols, so 0.05 shows as "0.05 €", or "0,05
        // €" in Spanish.
        return row;
    }
}
