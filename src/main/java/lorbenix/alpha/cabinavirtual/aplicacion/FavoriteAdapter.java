/*
 * Turns each Contacto in a list into one row of the favorites list, showing its name, number and
 * photo, with a call icon that passes that contact to FavoriteActivity.dialFromFavorite. Rows are
 * recycled: the child views are found once and kept in a RowViewHolder stored as the row's tag,
 * and every later bind reuses them. The context must be a FavoriteActivity, because getView casts
 * it to that class.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lorbenix.alpha.cabinavirtual.R;
import lorbenix.alpha.cabinavirtual.modelo.Contacto;

import java.util.ArrayList;

// Esta clase es un adaptador especial, que nos permitirá manejar una lista de contactos favoritos
public class FavoriteAdapter extends ArrayAdapter<Contacto> {
    private int layoutResourceId;
    private Context context;
    private ArrayList<Contacto> contacts;

    public FavoriteAdapter(Context context,int layoutResourceId,ArrayList<Contacto> contacts) {
        super(context, layoutResourceId, contacts);
        // getView reads each row's contact from this reference, by position.
        this.contacts = contacts;
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(
            final int position,
            View convertView,
            ViewGroup parent) {

        View row = convertView;
        RowViewHolder holder = null;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are cached. Otherwise the tag is assumed to be a RowViewHolder set by this same
        // branch earlier.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowViewHolder();

            holder.mLlamar = (ImageView)row.findViewById(R.id.mLlamar);
            holder.nameView = (TextView)row.findViewById(R.id.nameNumViewFavorite);
            holder.numView = (TextView)row.findViewById(R.id.numViewFavorite);
            holder.pictureViewFavorite = (ImageView)row.findViewById(R.id.pictureViewFavorite);

            row.setTag(holder);
        }
        else
        {
            holder = (RowViewHolder)row.getTag();
        }

        final Contacto contact = contacts.get(position);

        // Long names are cut. For example, a 25-character name shows its first 20 characters plus
        // "...", while a 20-character name is shown whole.
        if(contact.getNombre().length() > 20){
            holder.nameView.setText(contact.getNombre().substring(0,20)+"...");
        } else holder.nameView.setText(contact.getNombre());

        holder.numView.setText(contact.getNumeroTelf());
        Uri imageUri = contact.getUriPhoto();
        holder.pictureViewFavorite.setImageURI(imageUri);

        // The listener is set again on every bind, so a recycled row always calls the contact now
        // at its position, not the one it showed before.
        holder.mLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((FavoriteActivity)context).dialFromFavorite(contact);//Le pasamos el contacto al método de FavoriteActivity
            }
        });

        return row;
    }

    protected static class RowViewHolder {
        public TextView nameView;
        public ImageView mLlamar;
        public TextView numView;
        public ImageView pictureViewFavorite;
    }
}
