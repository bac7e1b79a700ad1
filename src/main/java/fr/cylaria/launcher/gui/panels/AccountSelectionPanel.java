/*
 * Lists the saved accounts with their head, name and type. Clicking an account selects it and
 * returns to the main panel; its cross removes it; the last button opens the account panel, with
 * a way back here.
 */
package fr.cylaria.launcher.gui.panels;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.components.CImage;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.components.buttons.CTransitionTexturedButton;
import fr.cylaria.launcher.settings.SavedAccountsList;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.GraphicsUtils;
import fr.cylaria.launcher.utils.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

/**
 * Each account occupies one 70-pixel row: a 60-pixel card and a 10-pixel gap.
 */
public final class AccountSelectionPanel extends AbstractLauncherPanel
{
    /**
     * Loaded once, when the class is initialised, and shared by every row's remove button.
     */
    private static final BufferedImage closeImage = Utils.getImageResource("close.png");

    public AccountSelectionPanel(LauncherFrame launcherFrame)
    {
        super(launcherFrame);

        JLabel titleLabel = new JLabel("Choisir un compte", JLabel.CENTER);
        titleLabel.setFont(Constants.titleFont);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setBounds(0, 30, 1090, 50);
        add(titleLabel);

        SavedAccountsList accounts = Settings.settings.connectedAccounts;
        // One card image is drawn once and shared by every row's card button.
        BufferedImage cardImage = GraphicsUtils.getRoundedCornerRectangle(400, 60, 10, Constants.buttonBackgroundColor);
        // The position is kept in an array because the lambda cannot assign a local variable. Rows
        // start at y = 100, then 170, 240, and so on.
        final int[] y = {100};
        accounts.foreachAccount((index, account) ->
        {
            // The head, texts and remove button are added before the card, so they sit above it; a
            // click on the cross reaches the remove button, not the card.
            CImage head = new CImage(account.getHeadImage());
            head.setBounds(355, y[0] + 8, 44, 44);
            JLabel name = new JLabel(account.username);
            name.setFont(Constants.defaultFont);
            name.setForeground(Color.WHITE);
            name.setBounds(410, y[0] + 6, 300, 26);
            JLabel type = new JLabel(account.getAccountTypeString());
            type.setFont(Constants.defaultFontSmall);
            type.setForeground(Color.LIGHT_GRAY);
            type.setBounds(410, y[0] + 32, 300, 20);
            CTransitionTexturedButton removeButton = new CTransitionTexturedButton(closeImage, (button, e) ->
            {
                // Indexes captured by the other rows shift after a removal, which is why the
                // screen is displayed anew rather than edited in place. When the list becomes
                // empty, the connection panel opens without a way back.
                accounts.removeAccount(index);
                Settings.settings.save();
                if(accounts.hasNoAccounts())
                    launcherFrame.displayAccountConnectionPanel(null);
                else
                    launcherFrame.displayAccountSelectionPanel();
            });
            removeButton.setBounds(760, y[0] + 15, 30, 30);
            CTransitionTexturedButton card = new CTransitionTexturedButton(cardImage, (button, e) ->
            {
                // Selection is stored as a position in the list, then saved before leaving.
                accounts.selectedIndex = index;
                Settings.settings.save();
                launcherFrame.displayMainPanel();
            });
            card.setBounds(345, y[0], 400, 60);

            add(head);
            add(name);
            add(type);
            add(removeButton);
            add(card);
            y[0] += 70;
        });

        // Passes this panel as the previous one, so the connection panel's close button returns
        // here.
        CTextRoundedBackgroundButton addButton = new CTextRoundedBackgroundButton(400, 45, 10, Constants.lightDarkBackgroundColor, "Ajouter un compte", Constants.buttonFont, Color.WHITE, (button, e) -> launcherFrame.displayAccountConnectionPanel(this));
        // Placed 10 pixels below the last row. With two accounts, y ends at 240, so the button is
        // at 250.
        addButton.setBounds(345, y[0] + 10);
        add(addButton);
    }
}
