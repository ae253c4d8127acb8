// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: only what this project uses (see README).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** The item component of a written book: title, author, copy generation, pages. */
public record WrittenBookContent(
    Filterable<String> title, String author, int generation, List<? extends Filterable<? extends Component>> pages, boolean resolved) {
}
