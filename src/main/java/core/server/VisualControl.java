package core.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultCaret;

/**
 * Window that shows the server log and lets the user start or stop the server.
 */
public class VisualControl extends JFrame {

	Server server = null;
	
	/**
	 * Constructor of VisualControl Class
	 * 
	 * @param srv
	 *            the server controlled by this window.
	 */
	public VisualControl(Server srv) {
		super("Server");
		server = srv;
			setSize(500, 500);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(false);
		
		init();
	}
	
	/**
	 * Synchronized because every client thread logs. Each call adds one line after a newline.
	 */
	public synchronized void log(String message){
		log.setText(log.getText() + "\n" + message);
	}
	
	private void init(){
		// With a null layout every component needs explicit setBounds.
		pane = new JPanel(null);
		setContentPane(pane);
		
		serverControl = new JButton("Stop server");
		serverControl.setBounds(175, 0, 150, 20);
		serverControl.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				// The button label is the only record of the server state. It flips only after
				// start or stop returns.
				if (serverControl.getText().equals("Start server")){
					server.startServer();
					serverControl.setText("Stop server");
				} else if(serverControl.getText().equals("Stop server")){
					server.stopServer();
					serverControl.setText("Start server");
				}
			}
		});
		
		
		
		
		log = new JTextArea("");
		((DefaultCaret) log.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		log.setBounds(0, 20, 500, 480);
		// keep the caret at the end so the newest log line stays visible
		log.addCaretListener(new CaretListener() {
			
			@Override
			public void caretUpdate(CaretEvent e) {
				// The guard ends the loop: setCaretPosition fires another update that then matches
				// the length.
				if (e.getDot() != log.getDocument().getLength())
					log.setCaretPosition(log.getDocument().getLength());
				
			}
		});
		log.setEditable(false);
		JScrollPane p = new JScrollPane(log);
		p.setBounds(0, 20, 500, 480);
		pane.add(p);
		pane.add(serverControl);
	}

	JPanel pane = null;
	JButton serverControl = null;
	JTextArea log = null;
	
}
