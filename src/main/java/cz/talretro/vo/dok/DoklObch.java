package cz.talretro.vo.dok;

import cz.talretro.vo.Zamekable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Obchodni doklad: nabidka, poptavka a objednavka vydana i prijata podle sloupce {@code modul}.
 */
@Entity
@Table(name = "ddoklobch")
@AttributeOverride(name = "id", column = @Column(name = "iddoklobch"))
public class DoklObch extends DokladAbstract implements Zamekable {
}
