package nc.npr.service.log.resolve;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Stand-in for the NPR report engine's log extraction (another program): only getFiles, which lists
 * the files under a folder, sub-folders included.
 */
public class LogExtract {
	/**
	 * 目录下(含子目录)的文件：名称含nameFilter，修改时间在from~to(毫秒)之间；为null的条件不限。目录不存在时为null
	 */
	public File[] getFiles(String path, String nameFilter, Long from, Long to) {
		try (Stream<Path> paths = Files.walk(Paths.get(path))) {
			return paths.map(Path::toFile).filter(f -> f.isFile()
					&& (nameFilter == null || f.getName().contains(nameFilter))
					&& (from == null || f.lastModified() >= from) && (to == null || f.lastModified() <= to))
					.sorted().toArray(File[]::new);
		} catch (Exception e) {
			return null;
		}
	}
}
