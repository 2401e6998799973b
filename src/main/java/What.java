/**
 * Prints three fixed text lines, each prefixed by the same marker, to standard output.
 */
public class What {
    public static void main(String[] args) {
	System.out.println("@(#)"+"/repo/cpp.sub.3/control/control_dm/neal_emc_lm neal_c jvm" +"\n@(#)"+"CXC1730626 R108AX1 2022-04-21 14:20:40 CEST 0a78c577-c792cb8a-4c17"+"\n@(#)"+"git-rev:04da59200b07adca09587353ebcf1dff391828ca");
	}
}
