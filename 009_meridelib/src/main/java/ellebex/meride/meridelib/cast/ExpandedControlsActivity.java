/*
 * Full-screen remote controller from the Cast framework, opened by ChromeCastMain. Its menu adds a
 * route button from the expanded_controller resource.
 */
package ellebex.meride.meridelib.cast;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import ellebex.meride.meridelib.R;

public class ExpandedControlsActivity extends ExpandedControllerActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory
                .setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        // Returning true makes the inflated menu show.
        return true;
    }
}
