/*
 * Collects names and passwords for both local players in a modal dialog and sends them over each
 * player's connection. Key releases in a name field update a preview label with the filtered,
 * shortened name. Pressing Enter in any field, or pressing the button, sends each player whose
 * name is not empty and then closes the dialog. isOK then tells the caller whether anything was
 * sent.
 */
package client;

import static common.CommonConstants.*;

import common.Replace;
import common.Sha;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog  {

    JTextField name1;
    JPasswordField pass1;
    JTextField name2;
    JPasswordField pass2;
    JLabel message;

    public boolean isOK() {
        return isOK;
    }

    /**
     * Stays false if the dialog closes with both names empty or through the window's close button;
     * the client's main loop reads it.
     */
    boolean isOK = false;

    public LoginDialog(Frame owner, String title, boolean modal, final DataOutputStream out1, final DataOutputStream out2) {
        super(owner, title, modal);
        // Closing by the window button only hides the dialog, so it can be shown again later.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        final ActionListener listener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each player is sent independently, first the name command and then the password
                // command. The password is sent as the string that Sha.digest returns for the
                // typed characters. dispose runs after the sends in every case, even when nothing
                // was sent.
                try {
                    if (name1.getText().length()>0) {
                        out1.writeByte(COMMAND_MY_NAME);
                        out1.writeUTF(name1.getText());
                        out1.writeByte(COMMAND_MY_PASS);
                        out1.writeUTF(Sha.digest(pass1.getPassword()));
                        isOK = true;
                    }
                    if (name2.getText().length()>0) {
                        out2.writeByte(COMMAND_MY_NAME);
                        out2.writeUTF(name2.getText());
                        out2.writeByte(COMMAND_MY_PASS);
                        out2.writeUTF(Sha.digest(pass2.getPassword()));
                        isOK = true;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }dispose();
            }
        };
        KeyListener previewListener = new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {}

            @Override
            public void keyPressed(KeyEvent e) {}

            @Override
            public void keyReleased(KeyEvent e) {
                // The preview only changes the label; what is sent is still the field's own text.
                String string = ((JTextField)e.getSource()).getText();
                string = Replace.replace(string, TABOO_EXPRESSION, "");
                // Math.min keeps substring in range for names shorter than NAME_LENGTH.
                string = string.substring(0, Math.min(string.length(), NAME_LENGTH));
                if (string.length()>0) {
                    message.setText(string);
                } else {
                    // A single space rather than an empty string keeps the label at its one-line
                    // height.
                    message.setText(" ");
                }
            }
        };
        message = new JLabel(" ");
        add(message, BorderLayout.NORTH);
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayout(4,2));
        panel1.add(new JLabel("1Pの名前"));
        name1 = new JTextField();
        name1.setPreferredSize(new Dimension(100,20));
        name1.addActionListener(listener);
        name1.addKeyListener(previewListener);
        panel1.add(name1);
        panel1.add(new JLabel("1Pのパスワード"));
        pass1 = new JPasswordField();
        pass1.setPreferredSize(new Dimension(100,20));
        pass1.setEchoChar('●');
        pass1.addActionListener(listener);
        panel1.add(pass1);
        panel1.add(new JLabel("2Pの名前"));
        name2 = new JTextField();
        name2.setPreferredSize(new Dimension(100,20));
        name2.addActionListener(listener);
        name2.addKeyListener(previewListener);
        panel1.add(name2);
        panel1.add(new JLabel("2Pのパスワード"));
        pass2 = new JPasswordField();
        pass2.setPreferredSize(new Dimension(100,20));
        pass2.setEchoChar('●');
        pass2.addActionListener(listener);
        panel1.add(pass2);
        JButton button = new JButton("ログイン");
        button.addActionListener(listener);
        add(panel1, BorderLayout.CENTER);
        add(button, BorderLayout.SOUTH);
        pack();
        // Centres the dialog over the owner: an owner at x 100 that is 600 wide, with a 200-wide
        // dialog, gives x 100 + 300 - 100 = 300.
        setLocation(owner.getX()+owner.getWidth()/2-getWidth()/2, owner.getY()+owner.getHeight()/2-getHeight()/2);
    }
}
